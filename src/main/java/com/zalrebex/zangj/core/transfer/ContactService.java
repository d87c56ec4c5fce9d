/*
 * Declares contact lookups by number, external id or name, two whole-list reads, and calls to
 * import numbers and to sync or refresh contacts.
 */
package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.contact.ZangiContact;

import java.util.List;

/**
 * The device's contacts and their lookup by number, id or name.
 */
public interface ContactService extends ServiceModule {
    ZangiContact findContact(String number);

    ZangiContact findContactByNumber(String number);

    ZangiContact findContactByName(String name);

    ZangiContact getContact(String number);

    ZangiContact getContactByNumber(String number);

    /**
     * The external id is a boxed Long, so a null can be passed.
     */
    ZangiContact getContactByExtId(Long extId);

    List<ZangiContact> getContacts();

    List<ZangiContact> getAllContacts();

    void importNumbers(List<String> numbers);

    void syncContacts();

    void refreshContacts();
}
