/*
 * Keeps blocked phone numbers in the blocked_numbers table as digit-only strings and passes each
 * block or unblock on to the server. The table changes at once on the caller's thread; the server
 * request then runs on the application's main executor service, and its result is only logged.
 * Input numbers are first formatted for the country code, falling back to the raw string, and then
 * stripped to digits before any lookup, insert or delete. findBlockedNumber and unblock only
 * forward to findBlocked and unblockContacts.
 */
package com.zalrebex.zangj.core.manager.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.database.DatabaseHelper;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.transfer.BlockService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocked numbers, kept in the blocked_numbers table. A number is compared by its digits only,
 * so "+374 55 123456" and "37455123456" are the same number.
 */
public class BlockNumberManager extends ManagerBase implements BlockService {
    private static final String TAG = BlockNumberManager.class.getSimpleName();
    private static final BlockNumberManager INSTANCE = new BlockNumberManager();

    public static BlockNumberManager getInstance() {
        return INSTANCE;
    }

    /**
     * Example: "+374 (55) 12-34" gives "374551234", and null gives "".
     */
    private static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }

    private static SQLiteDatabase database() {
        return DatabaseHelper.getWritableDatabase(ZangiApplication.getContext());
    }

    @Override
    public String findBlocked(String number) {
        String key = digits(number);
        // An input with no digits, such as null, "" or "abc", cannot match a stored key, so null
        // is returned without a query.
        if (key.isEmpty()) {
            return null;
        }
        // The value returned is the stored digit-only form, not the caller's input; the finally
        // block closes the cursor.
        Cursor cursor = database().query("blocked_numbers", new String[] {"number"}, "number = ?", new String[] {key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public List<String> getBlockedNumbers() {
        List<String> numbers = new ArrayList<>();
        // Numbers come back in their stored digit-only form, ordered by the number column.
        Cursor cursor = database().query("blocked_numbers", new String[] {"number"}, null, null, null, null, "number");
        try {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return numbers;
    }

    @Override
    public String findBlockedNumber(String number) {
        return findBlocked(number);
    }

    /**
     * Blocks the numbers here at once, then tells the server in the background.
     */
    @Override
    public void blockContacts(List<String> numbers, String countryCode) {
        List<String> full = fullNumbers(numbers, countryCode);
        for (String number : full) {
            // Checking before the insert gives one row per number, even when the number is already
            // blocked or appears twice in the list: the first copy is inserted, and the second is
            // then found.
            if (findBlocked(number) == null) {
                ContentValues values = new ContentValues();
                // The key is the same digits() form that findBlocked and the delete compare
                // against.
                values.put("number", digits(number));
                database().insert("blocked_numbers", null, values);
            }
        }
        // The server gets the formatted numbers, including any that were already blocked here.
        sendToServer(full, "block");
    }

    /**
     * Unblocks the numbers here at once, then tells the server in the background.
     */
    @Override
    public void unblockContacts(List<String> numbers, String countryCode) {
        List<String> full = fullNumbers(numbers, countryCode);
        for (String number : full) {
            // Deleting a number that has no row changes nothing and raises no error.
            database().delete("blocked_numbers", "number = ?", new String[] {digits(number)});
        }
        sendToServer(full, "unblock");
    }

    @Override
    public void unblock(List<String> numbers, String countryCode) {
        unblockContacts(numbers, countryCode);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        getPreferences().putBoolean(key, value);
    }

    /**
     * Each number in the country's format; a number that can't be formatted stays as it is.
     */
    private static List<String> fullNumbers(List<String> numbers, String countryCode) {
        List<String> full = new ArrayList<>();
        for (String number : numbers) {
            String formatted = ContactUtils.formatNumber(number, countryCode, false);
            // When formatNumber returns null, the raw input is kept, and digits() still reduces it
            // to its digits.
            full.add(formatted != null ? formatted : number);
        }
        return full;
    }

    private static void sendToServer(final List<String> numbers, final String action) {
        // The local rows are already changed when this runs; a failed request is only logged and
        // nothing is rolled back.
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServiceResult<List<String>> result = ZangiHttpClient.getInstance().blockContactsList(numbers, action, false);
                    Logger.debug(TAG, action + " " + numbers + ": " + (result != null ? result.getStatus() : null));
                } catch (IOException e) {
                    // Only IOException is caught here; any other exception from the request is not
                    // handled by this Runnable.
                    Logger.error(TAG, action + " " + numbers + " not sent: " + e.getMessage());
                }
            }
        });
    }
}
