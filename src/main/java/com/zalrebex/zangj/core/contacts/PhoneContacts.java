/*
 * Reads the Android contacts provider into the app's ZangiContact and ZangiNumber models. It can
 * look contacts up by id, phone or name, fill in names and pictures from stored profiles, create a
 * device contact, send contacts to the server and open the system contact editor. The bulk path is
 * getPhoneContacts, then loadContacts for the contact rows, then attachVersionsAndNumbers. That
 * last step joins two whole-table scans, summed data versions and numbers grouped by contact id,
 * onto the loaded contacts by their extId. Every method that builds ZangiNumber objects strips
 * spaces, dashes and parentheses and drops numbers that compareTo reports as equal. Many of the
 * read methods return an empty list, null or -1 when PermissionManager refuses flag 1006.
 */
package com.zalrebex.zangj.core.contacts;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiContactsSet;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.ServiceResultEnum;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhoneContacts {
    private static final String TAG = PhoneContacts.class.getSimpleName();

    /**
     * Loads the contact rows and then, depending on fill_numbers, also attaches data versions and
     * phone numbers. The result is empty when permission is refused.
     */
    public static List<ZangiContact> getPhoneContacts(Context context, boolean fill_numbers) {
        List<ZangiContact> contacts = new ArrayList<ZangiContact>();
        // This check runs before any provider query. loadContacts repeats the same check, so a
        // refusal at either point yields an empty list.
        if (!PermissionManager.requestPermissionWithFlag(ZangiApplication.getContext(),  1006, false, null)){
            return contacts;
        }

        // The start time is only used for the duration written to the debug log below.
        long time = System.currentTimeMillis();
        ContentResolver contentResolver = context.getContentResolver();
        contacts = loadContacts(contentResolver);
        // Versions and numbers are attached only when fill_numbers is false. When it is true, the
        // contacts come back with just the fields loadContacts sets.
        if (!fill_numbers) {
            attachVersionsAndNumbers(contentResolver, contacts);
        }

        Logger.debug(TAG, "!!!!!getPhoneDisplayContacts duration= " + (System.currentTimeMillis() - time));

        return contacts;
    }

    /**
     * Returns null when permission is refused, when no row has this id, or when the row's
     * display-name source fails the filter in queryContactById. Otherwise the contact's numbers
     * are loaded in a second query.
     */
    public static ZangiContact getContactById(Context context, Long extId) {
        ZangiContact contact = null;
        ContentResolver resolver = context.getContentResolver();

        // Numbers are loaded only after the base row is found, so a missing contact costs one
        // query instead of two.
        contact = queryContactById(resolver, extId);
        if (contact != null) {
            contact = loadNumbersForContact(context, contact);
        }

        return contact;
    }

    /**
     * Builds one ZangiNumber per phone data row whose contact matches the key, with the contact's
     * display name copied onto each number. A null or empty key lists every phone row on the
     * device.
     */
    public static List<ZangiNumber> getNumbersByKey(Context context, String phone) {
        List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();

        if (!PermissionManager.requestPermissionWithFlag(ZangiApplication.getContext(),  1006, false, null)){
            return numbers;
        }

        Cursor cursor = null;
        String[] projection;

        // Phone.NORMALIZED_NUMBER exists only from API 16. Asking for it on older platforms would
        // make the query fail, so it is left out there and fullNumber stays null.
        if (Build.VERSION.SDK_INT >= 16) {
            projection = new String[] {  ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        } else {
            projection = new String[] { ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        }

        Uri wantedUri;
        if(phone!=null&&!phone.isEmpty()){
            // The filter URI lets the provider do the matching on the encoded key. Uri.encode
            // keeps characters such as '+' or spaces from breaking the path segment.
            wantedUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phone));
        } else {
            wantedUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        }

        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Rows come back sorted by display name, so the returned list keeps that order minus
            // any duplicates that get dropped.
            cursor = contentResolver.query(wantedUri, projection, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            if (cursor!=null&&cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String contact_id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    String fullNumber = Build.VERSION.SDK_INT >= 16 ? cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)) : null;
                    // STARRED is 1 for a favourite contact. Any other value, including 0, gives
                    // false.
                    boolean favorite = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) == 1;

                    int labelId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String label = labelForPhoneType(labelId);

                    if (number != null){
                        // The stored number is normalised before comparison, so "(12) 345-67"
                        // becomes "1234567". Other characters such as '+' or '.' are kept.
                        number = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                        ZangiNumber zangiNumber = new ZangiNumber();
                        zangiNumber.setName(name);
                        zangiNumber.setNumber(number);
                        // A null CONTACT_ID makes parseLong throw. The catch below then ends the
                        // scan and keeps only the numbers gathered so far.
                        zangiNumber.setContactExtId(Long.parseLong(contact_id));
                        zangiNumber.setLabel(label);
                        zangiNumber.setZangi(false);
                        zangiNumber.setFavorite(favorite);
                        zangiNumber.setFullNumber(fullNumber);

                        // This is a linear scan over everything kept so far, so the cost grows
                        // with the square of the row count. The first row that compares equal
                        // wins, and later equal ones are dropped.
                        boolean  add = true;
                        for (ZangiNumber num : numbers) {
                            if (zangiNumber.compareTo(num) == 0){
                                add = false;
                            }
                        }

                        if (add){
                            numbers.add(zangiNumber);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // A failure partway through is only logged. The numbers collected before it are still
            // returned.
            Logger.error(TAG, "!!!!!Fail getAllNumbersByKey from phone "+e.getMessage());
        } finally {
            if (cursor!=null&&!cursor.isClosed()) {
                cursor.close();
            }
        }

        return numbers;
    }

    /**
     * Loads every contact that has at least one phone number, ordered by the primary sort key, as
     * ZangiContact objects without numbers or versions. It returns an empty list when permission
     * is refused or when any row fails.
     */
    public static List<ZangiContact> loadContacts(ContentResolver resolver){
        List<ZangiContact> result = new ArrayList<ZangiContact>();

        if (!PermissionManager.requestPermissionWithFlag(ZangiApplication.getContext(),  1006, false, null)){
            return result;
        }

        Cursor cursor = null;
        String[] projection;

        // CONTACT_LAST_UPDATED_TIMESTAMP exists only from API 18, so older platforms leave it out
        // of the projection.
        if (Build.VERSION.SDK_INT >= 18) {
            projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        } else {
            projection = new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE,  ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        }

        try {
            // The selection keeps only contacts that have a phone number and a non-zero _ID.
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0 AND " + ContactsContract.Contacts._ID + "<>0", null, ContactsContract.Data.SORT_KEY_PRIMARY + " ASC");
            if (cursor!=null&&cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int source = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE));
                    // Stays 0 below API 18, where the timestamp column is not queried.
                    long modifiedDate = 0;
                    String imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                    if (Build.VERSION.SDK_INT >= 18) {
                        modifiedDate = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                    }

                    // skip contacts whose display name is undefined or only an e-mail address
                    if (source > 10) {
                        ZangiContact contact = new ZangiContact();
                        contact.setName(name);
                        contact.setExtId(id);
                        contact.setModifiedDate(modifiedDate);

                        // Only a name of exactly two space-separated words is split. "Ann Lee"
                        // gives first "Ann" and last "Lee", while "Ann Marie Lee" or "Ann" keeps
                        // the whole name as first name with an empty last name.
                        String[] split = name.split(" ");
                        if (split.length == 2) {
                            contact.setFirstName(split[0]);
                            contact.setLastName(split[1]);
                        } else {
                            contact.setFirstName(name);
                            contact.setLastName("");
                        }
                        contact.setStatus(0);
                        if (imageUri != null) {
                            contact.setImageUri(Uri.parse(imageUri));
                        }

                        result.add(contact);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.exception(TAG, e.getMessage(), e);
            // Unlike the number loaders, any exception here, including a null name reaching split,
            // discards every contact already read, so callers get all rows or none.
            result.clear();
        } finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns, for each contact id, the sum of DATA_VERSION over all of that contact's data rows.
     * The provider raises a row's DATA_VERSION when the row changes, so a change to any row
     * changes the total. Example: rows with versions 2, 5 and 1 give 8.
     */
    public static Map<Long, Integer> loadContactVersions(ContentResolver resolver){
        Map<Long, Integer> result = new HashMap<Long, Integer>();
        Cursor cursor = null;
        String[] projection = {ContactsContract.Data.DATA_VERSION, ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE};

        try {
            // The query has no permission check, no sort order, and reads every data row of every
            // contact, so its cost grows with the whole contacts database.
            cursor = resolver.query(ContactsContract.Data.CONTENT_URI, projection, ContactsContract.Data.CONTACT_ID + "<>0", null, null);
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    int version = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.DATA_VERSION));
                    String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));

                    // The first row for an id starts its total, and each later row adds its
                    // version to it.
                    if (result.containsKey(id)) {
                        int tempVersion = result.get(id);
                        tempVersion = tempVersion + version;
                        result.put(id, tempVersion);
                    } else {
                        result.put(id, version);
                    }

                    if (mimeType != ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE) {
                        Logger.debug(TAG, "123123123123");
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        } finally {
            if (cursor!=null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Runs two full scans, versions and numbers, and matches them to the given contacts by extId,
     * so two queries serve any number of contacts.
     */
    private static void attachVersionsAndNumbers(ContentResolver resolver, List<ZangiContact> contacts){
        Map<Long, Integer> versions = loadContactVersions(resolver);
        Map<Long, ArrayList<ZangiNumber>> numbers = loadNumbersByContactId(resolver);
        for (ZangiContact zangiContact : contacts) {
            // Contacts with no entry in a map keep whatever version or numbers they already had
            // rather than being reset.
            Integer version = versions.get(zangiContact.getExtId());
            if (version != null) {
                zangiContact.setVersion(version);
            }
            List<ZangiNumber> zNumbers = numbers.get(zangiContact.getExtId());
            if(zNumbers != null) {
                zangiContact.setNumbers(zNumbers);
            }
        }
    }

    /**
     * Reads the single contact row with this _ID and builds a ZangiContact the same way
     * loadContacts does, but without a modified date. It returns null when permission is refused
     * or nothing qualifies.
     */
    private static ZangiContact queryContactById(ContentResolver resolver, Long extId) {
        ZangiContact contact = null;

        if (!PermissionManager.requestPermissionWithFlag(ZangiApplication.getContext(),  1006, false, null)){
            return contact;
        }

        Cursor cursor = null;
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_SOURCE, ContactsContract.Contacts.HAS_PHONE_NUMBER, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };

        try {
            // The id is passed as a selection argument rather than built into the SQL string.
            cursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(extId)}, null);
            if (cursor!=null&&cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    int source = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME_SOURCE));
                    String imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                    // Applies the same display-name source threshold as loadContacts, so a contact
                    // named only by an e-mail address yields null here as well.
                    if (source > 10) {
                        contact = new ZangiContact();
                        contact.setName(name);
                        contact.setExtId(id);
                        String[] split = name.split(" ");
                        if (split.length == 2) {
                            contact.setFirstName(split[0]);
                            contact.setLastName(split[1]);
                        } else {
                            contact.setFirstName(name);
                            contact.setLastName("");
                        }
                        if (imageUri != null) {
                            contact.setImageUri(Uri.parse(imageUri));
                        }

                        contact.setStatus(0);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.exception(TAG, e.getMessage(), e);
        } finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        // On an exception the error is logged, and any contact built before the failure is still
        // returned.
        return contact;
    }

    /**
     * Resolves a phone number to a contact through PhoneLookup, setting the name, split first and
     * last names, extId and thumbnail. The result is null when the phone is empty, permission is
     * refused, nothing matches, or a failure comes before the first row.
     */
    public static ZangiContact findContactByPhone(ContentResolver resolver, String phone) {
        ZangiContact contact = null;
        String name = null;
        Long extId = Long.valueOf(0);
        Cursor cursor = null;

        boolean isGranted = PermissionManager.requestPermissionWithFlag(ZangiApplication.getContext(),  1006, false, null);

        if (!Strings.isEmpty(phone)&&isGranted) {
            // PhoneLookup.CONTENT_FILTER_URI lets the provider match the number, so format
            // differences such as spaces or country prefixes are handled by the provider rather
            // than here.
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

            try {
                cursor = resolver.query(uri, new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI }, ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0", null, null);
                if (cursor!=null&&cursor.moveToFirst()) {
                    // Each matching row replaces the previous contact, so when several contacts
                    // share the number, the last row returned wins.
                    do {
                        name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                        extId = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                        String imageUri = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI));
                        contact = new ZangiContact();
                        contact.setName(name);

                        String[] split = name.split(" ");
                        if (split.length == 2) {
                            contact.setFirstName(split[0]);
                            contact.setLastName(split[1]);
                        } else {
                            contact.setFirstName(name);
                            contact.setLastName("");
                        }

                        contact.setExtId(extId);
                        if (imageUri != null){
                            contact.setImageUri(Uri.parse(imageUri));
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Logger.exception(TAG, e.getMessage(), e);
            } finally {
                if (cursor!=null){
                    cursor.close();
                }
            }
        }
        return contact;
    }

    /**
     * Same lookup as findContactByPhone, but it returns only the matching contact's _ID. The
     * result is -1 for an empty phone, refused permission, a null cursor or no match.
     */
    public static long getContactIdByPhone(ContentResolver resolver, String phone) {
        boolean isGranted = PermissionManager.requestPermissionWithFlag(ZangiApplication.getContext(),  1006, false, null);
        long extId = -1;
        if(Strings.isEmpty(phone) || !isGranted) {
            return extId;
        }

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));

        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] { ContactsContract.PhoneLookup._ID }, ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0", null, null);
            if (cursor == null) {
                return extId;
            }

            if (cursor.moveToFirst()) {
                do {
                    // Each row overwrites extId, so with several matches the last row's id is
                    // returned.
                    extId = cursor.getLong(cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.exception(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return extId;
    }

    /**
     * Finds contacts whose names match the key through the provider's name filter, keeping only
     * those with a non-empty name and a phone number. With fill_versions it also attaches versions
     * and numbers.
     */
    public static List<ZangiContact> searchContactsByName(String key, boolean fill_versions) {
        List<ZangiContact> zangiContacts = new ArrayList<ZangiContact>();

        if (!PermissionManager.requestPermissionWithFlag(ZangiApplication.getContext(),  1006, false, null)){
            return zangiContacts;
        }

        // The resolver comes from the engine's context, not from a parameter, so this method needs
        // ZangiEngine2 to be set up before it is called.
        ContentResolver contentResolver = ZangiEngine2.getInstance().getContext().getContentResolver();

        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(key));
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };

        Cursor cursor = null;

        try {
            // The selection drops contacts with an empty display name or no phone number, and the
            // sort order matches loadContacts.
            cursor = contentResolver.query(uri, projection, ContactsContract.Contacts.DISPLAY_NAME + "<>'' AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "<>0", null, ContactsContract.Data.SORT_KEY_PRIMARY + " ASC");
            if (cursor.moveToFirst()) {
                do {
                    Long extId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // Rows with a non-positive id are skipped.
                    if (extId > 0) {
                        ZangiContact contact = new ZangiContact();
                        contact.setName(name);
                        String[] split = name.split(" ");
                        if (split.length == 2) {
                            contact.setFirstName(split[0]);
                            contact.setLastName(split[1]);
                        } else {
                            contact.setFirstName(name);
                            contact.setLastName("");
                        }
                        contact.setExtId(extId);
                        // Duplicates are judged by ZangiContact.equals, so which rows merge
                        // depends on that method.
                        boolean b = zangiContacts.contains(contact);
                        if (!b) {
                            zangiContacts.add(contact);
                        }
                    }
                } while (cursor.moveToNext());
            }

            if (fill_versions) {
                // The two full-table scans run only after the whole filtered list is built.
                attachVersionsAndNumbers(contentResolver, zangiContacts);
            }
        } catch (Exception e) {
            // On failure the contacts collected so far are still returned, without versions or
            // numbers if the failure came before that step.
            Logger.exception(TAG, e.getMessage(), e);
        } finally {
            if (cursor!=null){
                cursor.close();
            }
        }

        return zangiContacts;
    }

    /**
     * Returns true when the string, after dropping one leading '+', parses as a long. "+123" and
     * "-5" pass. "12 34", an empty string, "+" alone, and any value beyond the long range, such as
     * 20 digits, fail.
     */
    public static boolean isNumeric(String str) {
        boolean isNumber = true;
        // Only one leading '+' is removed, so "++1" still fails to parse.
        if (str.startsWith("+"))
            str = str.substring(1, str.length());
        try {
            Long.parseLong(str);
        } catch (NumberFormatException e) {
            isNumber = false;
        }

        return isNumber;
    }

    /**
     * Runs a search through the account service. With fillNumbers it turns the results into one
     * entry per phone number, keeping only numbers that start with the key when the key is
     * numeric. It returns an empty list when permission is refused.
     */
    public static List<ZangiContact> searchContacts(String key, int checkWhat, boolean fillNumbers) {
        List<ZangiContact> result = null;
        if(!PermissionManager.requestPermissionWithFlag(ZangiApplication.getContext(),  1006, false, null)){
            return new ArrayList<>();
        }

        // The key is classified before it is normalised, so "12 34" counts as a name search, not a
        // number search.
        boolean isNumber = isNumeric(key);
        if (isNumber){
            key = key.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
        }

        // The search itself is done by the account service. This method only reshapes its result.
        result = ZangiEngine2.getInstance().getAccountService().searchContacts(key, checkWhat, fillNumbers);

        // Without fillNumbers the service's list is returned unchanged.
        if (fillNumbers) {
            List<ZangiContact> temp = new ArrayList<ZangiContact>();
            for (ZangiContact contact : result) {
                contact.setNumberSearch(isNumber);
                // Contacts that come back without numbers get them from the device provider for
                // their extId before being expanded.
                if (contact.getNumbers() == null || contact.getNumbers().size() == 0){
                    contact = loadNumbersForContact(ZangiApplication.getContext(), contact);
                }

                // A contact with exactly one number is kept as is, without any number-prefix check
                // and without applyProfile. A contact with no numbers adds no entries at all.
                if (contact.getNumbers().size() == 1) {
                    contact.setDisplayNumber(contact.getNumbers().get(0).getNumber());
                    temp.add(contact);
                } else {
                    // one entry per number; for a numeric key only the numbers that start with it
                    for (int i = 0; i < contact.getNumbers().size(); i++) {
                        String cmpNumber = contact.getNumbers().get(i).getNumber().replace(" ", "").replace("-", "").replace("(", "").replace(")", "");

                        // A non-numeric key accepts every number. For example, the key "37" keeps
                        // "37455" and "+37455", since the second starts with "+37", but drops
                        // "09137".
                        if (!isNumber || (isNumber && (cmpNumber.startsWith(key) || cmpNumber.startsWith("+" + key)))) {
                            ZangiContact zangiContact = new ZangiContact();
                            zangiContact.setName(contact.getName());
                            List<ZangiNumber> numbers = new ArrayList<>();
                            numbers.add(contact.getNumbers().get(i));

                            zangiContact.setNumbers(numbers);
                            zangiContact.setExtId(contact.getExtId());
                            zangiContact.setDisplayNumber(contact.getNumbers().get(i).getNumber());
                            // Each copy holds only the name, the single number, extId and display
                            // number. Profile data from the original's ppUriSuffix may then
                            // overwrite its name and picture.
                            boolean[] nameFlags = checkNameFlags(zangiContact);
                            applyProfile(zangiContact, nameFlags, contact.getPpUriSuffix());
                            temp.add(zangiContact);
                        }
                    }
                }
            }
            // The expanded list replaces the service result, so the caller may receive several
            // entries for the same extId.
            result = temp;
        }

        return result;
    }

    /**
     * Scans all phone data rows once and groups normalised, de-duplicated numbers by contact id.
     * It is the bulk counterpart of loadNumbersForContact. On failure the map holds whatever was
     * read before it.
     */
    public static Map<Long, ArrayList<ZangiNumber>> loadNumbersByContactId(ContentResolver resolver){
        Map<Long, ArrayList<ZangiNumber>> numbers = new HashMap<Long, ArrayList<ZangiNumber>>();
        Cursor cursor = null;
        String[] projection;

        if (Build.VERSION.SDK_INT >= 16) {
            projection = new String[] { ContactsContract.Contacts.Entity.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        } else {
            projection = new String[] { ContactsContract.Contacts.Entity.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        }

        try {
            // There is no permission check here. Callers in this class reach it only after their
            // own check.
            cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.Contacts.Entity.CONTACT_ID + "<>0", null, null);
            if (cursor.moveToFirst()) {
                do {
                    String fullNumber = Build.VERSION.SDK_INT >= 16 ? cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)) : null;
                    Long contact_id = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                    int labelId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String label = labelForPhoneType(labelId);

                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    boolean favorite = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) == 1;


                    if (number != null){
                        number = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                        ZangiNumber zangiNumber = new ZangiNumber();
                        zangiNumber.setNumber(number);
                        zangiNumber.setLabel(label);
                        zangiNumber.setZangi(false);
                        zangiNumber.setFavorite(favorite);
                        zangiNumber.setFullNumber(fullNumber);
                        zangiNumber.setContactExtId(contact_id);

                        // Equal numbers are dropped only within the same contact. The first number
                        // for a new id creates its list without a check.
                        if (numbers.containsKey(contact_id)) {
                            ArrayList<ZangiNumber> arrayList = numbers.get(contact_id);
                            boolean  add = true;
                            for (ZangiNumber num : arrayList) {
                                if (zangiNumber.compareTo(num) == 0){
                                    add = false;
                                }
                            }

                            if (add){
                                arrayList.add(zangiNumber);
                            }
                        } else {
                            ArrayList<ZangiNumber> arrayList = new ArrayList<ZangiNumber>();
                            arrayList.add(zangiNumber);
                            numbers.put(contact_id, arrayList);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Fail fill numbers from phone "+e.getMessage());
        } finally {
            if (cursor!=null&&!cursor.isClosed()) {
                cursor.close();
            }
        }

        return numbers;
    }

    /**
     * Replaces the contact's numbers with the normalised, de-duplicated phone rows stored for its
     * extId and returns the same object. Unlike the bulk loader, the numbers built here do not get
     * setContactExtId.
     */
    public static ZangiContact loadNumbersForContact(Context context, ZangiContact zangiContact){
        ContentResolver contentResolver = context.getContentResolver();

        List<ZangiNumber> numbers = new ArrayList<ZangiNumber>();
        String extId = String.valueOf(zangiContact.getExtId());
        String[] projection;

        if (Build.VERSION.SDK_INT >= 16) {
            projection = new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        } else {
            projection = new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.STARRED, ContactsContract.CommonDataKinds.Phone.TYPE};
        }


        Cursor cursor = null;
        try {
            // The contact id is matched as a string selection argument, so an extId with no rows
            // yields an empty list.
            cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.Contacts.Entity.CONTACT_ID + " = ?", new String[] { extId }, null);
            if (cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String fullNumber = Build.VERSION.SDK_INT >= 16 ? cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)) : null;
                    boolean favorite = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)) == 1;

                    int labelId = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    String label = labelForPhoneType(labelId);

                    if (number != null){
                        number = number.replace(" ", "").replace("-", "").replace("(", "").replace(")", "");
                        ZangiNumber zangiNumber = new ZangiNumber();
                        zangiNumber.setNumber(number);
                        zangiNumber.setLabel(label);
                        zangiNumber.setZangi(false);
                        zangiNumber.setFavorite(favorite);
                        zangiNumber.setFullNumber(fullNumber);

                        boolean  add = true;
                        for (ZangiNumber num : numbers) {
                            if (zangiNumber.compareTo(num) == 0){
                                add = false;
                            }
                        }

                        if (add){
                            numbers.add(zangiNumber);
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Numbers are set only after the loop ends without error. On an exception the contact
            // keeps its previous numbers.
            zangiContact.setNumbers(numbers);
        } catch (Exception e) {
            Logger.error(TAG, "!!!!!Fail fill numbers from phone "+e.getMessage());
        } finally {
            if (cursor!=null&&!cursor.isClosed()) {
                cursor.close();
            }
        }

        return zangiContact;
    }

    /**
     * Maps ContactsContract phone TYPE constants to fixed lowercase labels, returning "default"
     * for anything unlisted.
     */
    public static String labelForPhoneType(int type) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT: return "assistant";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK: return "callback";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CAR: return "car";
            case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN: return "company_main";
            // TYPE_CUSTOM means the user's own label is stored in a separate column, which is not
            // read here, so every custom type shares this one label.
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: return "custom";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: return "fax_home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: return "fax_work";

            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: return "home";
            case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN: return "isdn";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: return "main";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MMS: return "mms";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: return "mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: return "other";
            case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX: return "other_fax";
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: return "pager";
            case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO: return "radio";
            case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX: return "telex";
            case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD: return "tty_tdd";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: return "work";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE: return "work_mobile";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER: return "work_pager";
            default: return "default";
        }
    }

    /**
     * Returns two flags used by applyProfile. The first element is fixed at false. The second is
     * true only when the contact has a name that is not a number, so "Anna" gives true while "+374
     * 55" gives false, since it becomes "+37455" once spaces are removed.
     */
    public static boolean[] checkNameFlags(ZangiContact contact) {
        String name = contact.getName();
        boolean isPhoneName = true;

        // the name counts only when it is set and is not just a number
        if (name == null || name.isEmpty() || isNumeric(name.replaceAll(" ", ""))){
            isPhoneName = false;
        }

        // A false flag lets applyProfile fill in that part: the first controls the picture, and
        // the second controls the name.
        return new boolean[] { false, isPhoneName };
    }

    /**
     * Updates a contact's picture and, when its name is missing or numeric, its name from the
     * profile linked to the stored copy with the same extId.
     */
    public static void refreshContactProfile(ZangiContact contact) {
        boolean[] nameFlags = checkNameFlags(contact);

        if (nameFlags[0] && nameFlags[1]){
            return;
        }

        // The ppUriSuffix comes from the contact stored by the account service, not from the one
        // passed in, which may lack it.
        ZangiContact storedContact = ZangiEngine2.getInstance().getAccountService().getContactByExtId(contact.getExtId());
        if (storedContact != null){
            applyProfile(contact, nameFlags, storedContact.getPpUriSuffix());
        }
    }

    /**
     * Fills in the picture and name from a stored profile. Nothing changes when the suffix is
     * empty or no profile is stored for it.
     */
    public static void applyProfile(ZangiContact contact, boolean[] nameFlags, String ppUriSuffix) {
        if (ppUriSuffix == null || ppUriSuffix.isEmpty()) {
            return;
        }

        Profile profile = ZangiEngine2.getInstance().getAccountService().getProfile(ppUriSuffix);
        if (profile == null) {
            return;
        }

        // The suffix is copied onto the contact only when the profile actually has an image.
        if (!nameFlags[0]) {
            String img = profile.getImg();
            if (img != null && !img.isEmpty()) {
                contact.setPpUriSuffix(ppUriSuffix);
            }
        }

        // The profile name is used only when the phone name flag is false, so a real device name
        // is never replaced.
        if (!nameFlags[1]) {
            String displayName = ProfileNameUtils.getDisplayName(profile, "");
            if (!displayName.isEmpty()) {
                String[] split = displayName.split(" ");
                String firstName = split[0];
                String lastName = "";
                if (split.length >= 2) {
                    // Everything after the first word and its space becomes the last name. "Ann
                    // Marie Lee" gives first "Ann" and last "Marie Lee", unlike the two-word rule
                    // used for device names.
                    lastName = displayName.substring(split[0].length() + 1);
                }
                contact.setFirstName(firstName);
                contact.setLastName(lastName);
                contact.setName(displayName);

                try {
                    // The group is the display name's first character. For "Ann Marie Lee" it is
                    // "A".
                    String group = displayName.substring(0, 1);
                    contact.setGroup(group);
                } catch (Exception e) {
                    Logger.error(TAG, "GROUPP");
                }
            }
        }
    }

    /**
     * Builds a photo URI from the contact's lookup key and id, in the form content lookup URI,
     * then the lookup key, then the id, then the photo directory. Ids of zero or below return null
     * without any query.
     */
    public static Uri getContactPhotoUri(Long CONTACT_ID) {
        if (CONTACT_ID<=0) return null;
        // Resolving the lookup key costs one provider query per call.
        String lookupKey = getContactLookupKey(CONTACT_ID);
        Uri res = ContactsContract.Contacts.CONTENT_LOOKUP_URI;
        res = Uri.withAppendedPath(res, lookupKey);
        res = ContentUris.withAppendedId(res, CONTACT_ID);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Uri.withAppendedPath(res, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY) : Uri.withAppendedPath(res, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }

    /**
     * Returns the contact's LOOKUP_KEY, or an empty string when the id is null, no row matches, or
     * the query fails.
     */
    public static String getContactLookupKey(Long contactId) {
        if (contactId == null) {
            return "";
        }

        String result = "";
        try {
            Cursor cursor = ZangiApplication.getContext().getContentResolver()
                    .query(ContactsContract.Contacts.CONTENT_URI,
                            new String[] {
                                    ContactsContract.Contacts.LOOKUP_KEY,
                                    ContactsContract.Contacts._ID
                            },
                            ContactsContract.Contacts._ID
                                    + " = ?", new String[] {contactId.toString()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Column 0 is LOOKUP_KEY because it comes first in the projection.
                    result = cursor.getString(0);
                }
                cursor.close();
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Inserts one contact on the device with a display name, a mobile number and an optional
     * photo, all in one batch. It returns true when the batch is applied and false on
     * RemoteException or OperationApplicationException. Other exceptions reach the caller.
     */
    public static Boolean createRawContact(Context context, String name, String phoneNumber, byte[] icon) {
        ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
        // The list is still empty here, so back is 0, the index of the raw contact insert added
        // next. Later operations use it as a back reference to receive the new raw contact id.
        int back = op_list.size();
        // With a null account type and name, the raw contact is stored locally on the device
        // instead of under a sync account.
        op_list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        op_list.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, back)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build());
        op_list.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(
                        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                        back)
                .withValue(ContactsContract.Data.MIMETYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .build());

        if (icon != null) {
            // The literal 0 names the same raw contact insert as back.
            op_list.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(
                            ContactsContract.CommonDataKinds.Photo.PHOTO,
                            icon).build());
        }

        try {
            // Every operation goes to the contacts authority in one call, so the name, number and
            // photo rows are written together with their raw contact.
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, op_list);
            return true;
        } catch (RemoteException e) {
            return false;
        } catch (OperationApplicationException e) {
            return false;
        }
    }

    /**
     * Uploads the given contacts through ZangiHttpClient and returns the server's
     * ZangiContactsSet. It returns null on IOException, on a null result, or on any status other
     * than SUCCESS.
     */
    public static ZangiContactsSet importContacts(Collection<ZangiContact> phoneContacts) {
        ServiceResult serviceResult = null;
        ZangiContactsSet zContactSet = null;

        try {
            Logger.debug(TAG, "trying importContacts startttttt ");
            serviceResult = ZangiHttpClient.getInstance().importContacts(phoneContacts);
            Logger.debug(TAG, "trying importContacts endd ");
        } catch (IOException e) {
            Logger.error(TAG, e.getMessage());
        }
        if (serviceResult != null && serviceResult.getStatus() == ServiceResultEnum.SUCCESS) {
            // The body is treated as a ZangiContactsSet whenever the status is SUCCESS.
            Logger.debug(TAG, "Contacts from server!!!!!" + ((ZangiContactsSet) serviceResult.getBody()).getContacts().size());
            zContactSet = (ZangiContactsSet) serviceResult.getBody();
        } else if (serviceResult != null){
            Logger.debug(TAG, "!!!!!Contacts from server serviceResult.getStatus()=" + serviceResult.getStatus());
        }

        return zContactSet;
    }

    /**
     * Opens the system editor for the contact through an ACTION_EDIT intent on the contacts URI
     * with extId appended, also passing the id as the "_id" extra.
     */
    public static void openContactEditor(Activity context, ZangiContact contact) {
        Uri selectedContactLookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, ""+contact.getExtId());
        Intent intent = new Intent(Intent.ACTION_EDIT, selectedContactLookupUri);
        Logger.debug(TAG, "!!!!Edit contact extId="+contact.getExtId());
        intent.putExtra("_id", contact.getExtId());
        // FLAG_ACTIVITY_PREVIOUS_IS_TOP tells the system to treat the calling activity as on top
        // when the editor's task placement is worked out.
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        context.startActivity(intent);
    }
}
