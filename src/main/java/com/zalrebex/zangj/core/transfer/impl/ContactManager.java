package com.zalrebex.zangj.core.transfer.impl;

import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PhoneContacts;
import com.zalrebex.zangj.core.contacts.Strings;
import com.zalrebex.zangj.core.manager.impl.ManagerBase;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.ServiceResultEnum;
import com.zalrebex.zangj.core.transfer.ContactService;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's contacts, read through PhoneContacts: a number is looked up with the provider's
 * phone matching, so "+1 555 010 2000" finds a contact stored as "(555) 010-2000".
 */
public class ContactManager extends ManagerBase implements ContactService {
    private static final String TAG = ContactManager.class.getSimpleName();
    private static final ContactManager INSTANCE = new ContactManager();

    public static ContactManager getInstance() {
        return INSTANCE;
    }

    protected ContactManager() {
    }

    private static Context context() {
        return ZangiApplication.getContext();
    }

    /**
     * The contact whose number matches, with its numbers; null when none matches, the number is
     * empty or the contacts permission is refused.
     */
    @Override
    public ZangiContact findContact(String number) {
        ZangiContact contact = PhoneContacts.findContactByPhone(context().getContentResolver(), number);
        return contact != null ? PhoneContacts.loadNumbersForContact(context(), contact) : null;
    }

    @Override
    public ZangiContact findContactByNumber(String number) {
        return findContact(number);
    }

    @Override
    public ZangiContact getContact(String number) {
        return findContact(number);
    }

    @Override
    public ZangiContact getContactByNumber(String number) {
        return findContact(number);
    }

    /**
     * The first contact whose whole display name is the given one, ignoring case; a name of digits
     * (a message's sender, as the message notification names it) finds the contact of that number.
     */
    @Override
    public ZangiContact findContactByName(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (Strings.parseLongOrDefault(name, -1L) != -1L) {
            return findContact(name);
        }
        for (ZangiContact contact : PhoneContacts.searchContactsByName(name, true)) {
            String contactName = contact.getLastName().isEmpty() ? contact.getFirstName() : contact.getFirstName() + " " + contact.getLastName();
            if (name.equalsIgnoreCase(contactName)) {
                return contact;
            }
        }
        return null;
    }

    @Override
    public ZangiContact getContactByExtId(Long extId) {
        return extId == null ? null : PhoneContacts.getContactById(context(), extId);
    }

    /**
     * Every device contact with a phone number, with its numbers, by sort key.
     */
    @Override
    public List<ZangiContact> getContacts() {
        return PhoneContacts.getPhoneContacts(context(), false);
    }

    @Override
    public List<ZangiContact> getAllContacts() {
        return getContacts();
    }

    /**
     * Asks the server which of the numbers use the app and keeps those in the contact store as
     * app numbers. Runs on the caller's thread; a failed request is logged.
     */
    @Override
    public void importNumbers(List<String> numbers) {
        ServiceResult<List<String>> result = ZangiHttpClient.getInstance().checkNumbers(numbers, false);
        if (result == null || result.getStatus() != ServiceResultEnum.SUCCESS || result.getBody() == null) {
            Logger.warning(TAG, "importNumbers: no answer for " + numbers);
            return;
        }
        for (String appNumber : result.getBody()) {
            ZangiNumber stored = ZangiEngine2.getInstance().getContactStore().findNumber(appNumber);
            if (stored == null) {
                ZangiNumber zangiNumber = new ZangiNumber();
                zangiNumber.setNumber(appNumber);
                zangiNumber.setZangi(true);
                ZangiEngine2.getInstance().getContactStore().saveContact(zangiNumber);
            } else {
                stored.setZangi(true);
                ZangiEngine2.getInstance().getContactStore().updateContact(stored);
            }
        }
    }

    /**
     * Off the caller's thread, keeps new device contacts and their numbers in the contact store
     * (the contact list and the pickers read it) and asks the server which of them use the app;
     * then tells the contact list (updateContactListUI).
     */
    @Override
    public void syncContacts() {
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                List<String> numbers = new ArrayList<>();
                for (ZangiContact contact : getContacts()) {
                    for (ZangiNumber number : contact.getNumbers()) {
                        // as typed in the phone book ("+374 55...", "055..."), the numbers are
                        // stored and asked in the form that the lookups use ("37455...")
                        String normalized = ContactUtils.normalizeNumber(number.getNumber(), ContactUtils.getCountryCode(), false);
                        number.setNumber(normalized != null ? normalized : number.getNumber());
                        numbers.add(number.getNumber());
                    }
                    if (ZangiEngine2.getInstance().getContactStore().getContactByExtId(contact.getExtId()) == null) {
                        ZangiEngine2.getInstance().getContactStore().saveContact(contact);
                    }
                }
                if (!numbers.isEmpty()) {
                    importNumbers(numbers);
                }
                context().sendBroadcast(new Intent("com.zalrebex.zangj.updateContactListUI"));
            }
        });
    }

    @Override
    public void refreshContacts() {
        syncContacts();
    }
}
