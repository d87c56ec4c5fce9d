/*
 * Fakes the device's contacts provider in memory and searches view trees for screen tests.
 * useDeviceContacts registers a fresh DeviceContacts under the contacts authority, grants the
 * contact permissions and empties the app's contact tables and picture cache. addDeviceContact
 * writes through PhoneContacts.createRawContact, whose inserts reach DeviceContacts.insert, and
 * lookups come back through its query. find walks a view tree with the root first, and showsText,
 * control and tap build on it. Call useDeviceContacts before adding contacts, so that each test
 * starts from an empty phone book.
 */
package com.zalrebex.zangj.screens;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangj.core.contacts.PhoneContacts;
import com.zalrebex.zangj.core.database.DatabaseHelper;
import com.zalrebex.zangj.screens.images.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the device's phone book and the texts a screen shows. */
public final class ContactsFixtures {

    private ContactsFixtures() {
    }

    /**
     * The device's phone book, as the contacts provider answers the app: one number and photo a
     * contact, phone lookups matching when one number's digits end the other's.
     */
    public static class DeviceContacts extends ContentProvider {
        /** {id, display name, number, photo} of each raw contact written through the provider. */
        private final List<Object[]> contacts = new ArrayList<>();

        /**
         * Keeps only digits, and null becomes "", so "+374 99 400001" gives "37499400001".
         */
        private static String digits(String number) {
            return number == null ? "" : number.replaceAll("[^0-9]", "");
        }

        /**
         * Unknown columns come back null, and _ID and CONTACT_ID both give the raw contact's id,
         * so a contact and its raw contact share one id. NORMALIZED_NUMBER puts "+" before the
         * digits, so "+374 99 400001" becomes "+37499400001".
         */
        private static Object column(Object[] contact, String name) {
            switch (name) {
                case ContactsContract.Contacts._ID:
                case Phone.CONTACT_ID: return contact[0];
                case ContactsContract.Contacts.DISPLAY_NAME: return contact[1];
                case ContactsContract.Contacts.DISPLAY_NAME_SOURCE: return ContactsContract.DisplayNameSources.STRUCTURED_NAME;
                case ContactsContract.Contacts.HAS_PHONE_NUMBER: return contact[2] == null ? 0 : 1;
                case Phone.NUMBER: return contact[2];
                case ContactsContract.CommonDataKinds.Photo.PHOTO: return contact[3];
                case Phone.NORMALIZED_NUMBER: return "+" + digits((String) contact[2]);
                case Phone.TYPE: return Phone.TYPE_MOBILE;
                case ContactsContract.Data.DATA_VERSION: return 1;
                case Phone.STARRED:
                case ContactsContract.Contacts.CONTACT_LAST_UPDATED_TIMESTAMP: return 0;
                default: return null;
            }
        }

        /**
         * The URI's path picks the rule. A phone lookup matches when either number's digits end
         * the other's, so key "55123456" finds "+37455123456", and a key without digits finds
         * nothing. A photo URI's second segment must equal the id, and a photo must be stored. A
         * name filter is a case-insensitive substring test, and any other query matches the first
         * selection arg against the id, or every contact when there are no args.
         */
        private static boolean matches(Object[] contact, Uri uri, String[] args) {
            String path = uri.getPath();
            String key = uri.getLastPathSegment();
            if (path.startsWith("/phone_lookup/") || path.contains("/phones/filter/")) {
                String stored = digits((String) contact[2]);
                return !digits(key).isEmpty() && (stored.endsWith(digits(key)) || digits(key).endsWith(stored));
            }
            if (path.endsWith("/photo")) {
                return contact[3] != null && String.valueOf(contact[0]).equals(uri.getPathSegments().get(1));
            }
            if (path.startsWith("/contacts/filter/")) {
                return contact[1] != null && ((String) contact[1]).toLowerCase().contains(key.toLowerCase());
            }
            return args == null || String.valueOf(contact[0]).equals(args[0]);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's columns, and its rows follow insertion order.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] contact : contacts) {
                // A contact is never returned until its phone row has been inserted, not even by
                // id or by name.
                if (contact[2] != null && matches(contact, uri, args)) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = column(contact, projection[i]);
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        /** A raw contact, then its name and phone rows, as PhoneContacts.createRawContact writes them. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Raw contact ids count up from 1 as the list grows, so id n sits at index n-1, which
            // the data inserts below rely on. For example, the third contact is returned as
            // .../raw_contacts/3.
            if (uri.equals(ContactsContract.RawContacts.CONTENT_URI)) {
                contacts.add(new Object[]{(long) contacts.size() + 1, null, null, null});
                return ContentUris.withAppendedId(uri, contacts.size());
            }
            // A data row fills its raw contact's name, number or photo slot, and other mime types
            // are ignored.
            Object[] contact = contacts.get(values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID).intValue() - 1);
            String mimeType = values.getAsString(ContactsContract.Data.MIMETYPE);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                contact[1] = values.getAsString(StructuredName.DISPLAY_NAME);
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                contact[2] = values.getAsString(Phone.NUMBER);
            } else if (ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                contact[3] = values.getAsByteArray(ContactsContract.CommonDataKinds.Photo.PHOTO);
            }
            return uri;
        }

        /**
         * Deletes and updates change nothing and report 0 rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** An empty phone book that the app may read and write, and none of an earlier one in the app's contact store or picture cache. */
    public static void useDeviceContacts() {
        ImageLoader.getInstance().clearCache(); // its pictures are cached under the earlier contacts' ids
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Registering under ContactsContract.AUTHORITY sends the app's content resolver calls for
        // contacts URIs to this fresh, empty provider.
        Robolectric.buildContentProvider(DeviceContacts.class).create(ContactsContract.AUTHORITY);
        SQLiteDatabase store = DatabaseHelper.getWritableDatabase(RuntimeEnvironment.getApplication()); // outlives a test in the sandbox
        // Emptying these tables keeps an earlier test's synced contacts out of the app's contact
        // store.
        store.delete("contacts", null, null);
        store.delete("numbers", null, null);
    }

    public static void addDeviceContact(String name, String number) {
        PhoneContacts.createRawContact(RuntimeEnvironment.application, name, number, null);
    }

    static boolean deviceHasNumber(String number) {
        // The check goes through the resolver, so it uses the suffix matching in
        // DeviceContacts.matches.
        return PhoneContacts.findContactByPhone(RuntimeEnvironment.application.getContentResolver(), number) != null;
    }

    /** The first view of the tree (its root included) that passes the test, null when none does. */
    public static View find(View view, Predicate<View> test) {
        // The search is depth first and in child order, so when several views pass, the one found
        // first wins.
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static boolean showsText(View view, String text) {
        // A substring test, unlike control, which needs the whole text to be equal.
        return find(view, shown -> shown instanceof TextView && ((TextView) shown).getText().toString().contains(text)) != null;
    }

    /** The control that reads text. */
    public static View control(View view, String text) {
        return find(view, shown -> shown instanceof TextView && ((TextView) shown).getText().toString().equals(text));
    }

    /** Taps the control that reads text. */
    static void tap(View view, String text) {
        // When no view reads the text, control returns null and the tap throws a
        // NullPointerException.
        control(view, text).performClick();
    }
}
