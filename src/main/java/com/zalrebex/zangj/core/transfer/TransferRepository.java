/*
 * Declares a repository module that saves an Identity and reads Contact records by name, owner,
 * status or key, plus reads an Identity state by key.
 */
package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.contacts.Contact;
import com.zalrebex.zangj.core.model.identity.Identity;

import java.util.List;

public interface TransferRepository extends ServiceModule {
	public void saveIdentity(Identity identity);

	public Contact getTransferByName(String profileType);
	public List<Contact> getAllTransfers();
	public List<Contact> getTransfersForOwner(String owner);
	public List<Contact> getTransfersByStatus(int status);
	public Contact findTransfer(String key);
	public Identity getTransferState(String key);
}
