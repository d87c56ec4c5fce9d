package com.zalrebex.zangj.core.transfer.impl;

import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.model.contacts.Contact;
import com.zalrebex.zangj.core.model.country.Country;
import com.zalrebex.zangj.core.model.identity.Identity;
import com.zalrebex.zangj.core.transfer.TransferRepository;
import com.zalrebex.zangj.smiley.CountryCodes;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's common storage (ZangiApplication.getZangiCommonStorageService()): the account's
 * identity, kept under the number it is saved for (country code and phone number), and the
 * countries of the country list by ISO code. Nothing here writes transfer contacts, so their
 * lookups find none.
 */
public class ZangiCommonStorageService implements TransferRepository {
    private final Map<String, Identity> identities = new ConcurrentHashMap<>();

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isRetained() {
        identities.clear();
        return true;
    }

    @Override
    public void saveIdentity(Identity identity) {
        String number = ZangiEngine2.getInstance().getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangj.core.c.b", "");
        identities.put(ContactUtils.getCountryCode() + number, identity);
    }

    @Override
    public Identity getTransferState(String key) {
        return identities.get(key);
    }

    @Override
    public Contact getTransferByName(String profileType) {
        return null;
    }

    @Override
    public List<Contact> getAllTransfers() {
        return Collections.emptyList();
    }

    @Override
    public List<Contact> getTransfersForOwner(String owner) {
        return Collections.emptyList();
    }

    @Override
    public List<Contact> getTransfersByStatus(int status) {
        return Collections.emptyList();
    }

    @Override
    public Contact findTransfer(String key) {
        return null;
    }

    /**
     * The country of the list with this ISO code, or null when none has it.
     */
    public Country findCountry(String iso) {
        for (CountryCodes.CountryEntry entry : CountryCodes.getInstance().getCountries()) {
            if (entry.iso.equalsIgnoreCase(iso)) {
                Country country = new Country();
                country.setCountryName(entry.countryName);
                country.setCallingCode(entry.code);
                return country;
            }
        }
        return null;
    }
}
