package com.zalrebex.zangj.core.contacts;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import android.app.Activity;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.http.ServiceResult;

import java.util.Locale;

/**
 * Helpers for the user's identity, phone numbers and jids.
 */
public class ContactUtils {
    private static final String USERNAME_KEY = "IDENTITY_USERNAME.com.beint.zangj.core.c.b";

    /**
     * What a number lookup found.
     */
    public enum LookupResult {
        ZANGI, NOT_ZANGI, NOT_CONNECTED, INVALID
    }

    public interface LookupListener {
        void onResult(LookupResult result);
    }

    /**
     * The signed-in user's name, "" before sign-in.
     */
    public static String getUserIdentifier() {
        String username = ZangiEngine2.getInstance().getConfigurationService().getString(USERNAME_KEY, null);
        return username == null ? "" : username;
    }

    /**
     * The signed-in user's name (the number), else the given default.
     */
    public static String getUsername(String defaultValue) {
        String username = getUserIdentifier();
        return username.isEmpty() ? defaultValue : username;
    }

    public static String getUserNumber(String defaultValue) {
        return getUsername(defaultValue);
    }

    public static String getNumber(String defaultValue) {
        return getUsername(defaultValue);
    }

    public static String getOwnNumber() {
        return getUserIdentifier();
    }

    /**
     * The region that numbers written without a calling code are read in: the signed-in user's
     * number's ("AM" for 374...), else the device's. getRegionCode and getDefaultCountryCode are
     * the same.
     */
    public static String getCountryCode() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String region = util.getRegionCodeForNumber(util.parse("+" + getUserIdentifier(), null));
            if (region != null && !"ZZ".equals(region)) {
                return region;
            }
        } catch (NumberParseException e) {
            // not signed in yet: the device's region
        }
        return java.util.Locale.getDefault().getCountry();
    }

    public static String getRegionCode() {
        return getCountryCode();
    }

    public static String getDefaultCountryCode() {
        return getCountryCode();
    }

    /**
     * The language code as the servers know it: the old codes "iw", "in" and "ji" become "he",
     * "id" and "yi".
     */
    public static String normalizeLanguageCode(String language) {
        return new Locale(language).toLanguageTag();
    }

    /**
     * The name the app stores a file or database of the given plain name under.
     */
    public static String getAppSpecificName(String name) {
        return HashUtils.getHashDatabaseName(name);
    }

    /**
     * The jid without its domain ("@...") or resource ("/..."): "374100@host/group" gives "374100".
     */
    public static String normalizeJid(String jid) {
        if (jid == null) {
            return null;
        }
        int end = jid.length();
        for (char c : new char[]{'@', '/'}) {
            int i = jid.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return jid.substring(0, end);
    }

    /**
     * The number a jid or a group sender ("number/group") stands for.
     */
    public static String toNumber(String jid) {
        return normalizeJid(jid);
    }

    public static String fromUserName(String jid) {
        return normalizeJid(jid);
    }

    public static String displayName(String jid) {
        return normalizeJid(jid);
    }

    public static String getNumberFromJid(String jid) {
        return normalizeJid(jid);
    }

    public static String getAccountIdFromJid(String jid) {
        return normalizeJid(jid);
    }

    public static String normalize(String jid) {
        return normalizeJid(jid);
    }

    /**
     * A byte count as people read it: "512 B", "1.5 KB", "2.0 MB".
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    /**
     * A voice message's waveform, carried in its info text; none when the info is empty.
     */
    public static byte[] voiceDataFromInfo(String info) {
        return info == null ? defaultVoiceData() : info.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static byte[] toByteData(String info) {
        return voiceDataFromInfo(info);
    }

    public static byte[] defaultVoiceData() {
        return new byte[0];
    }

    public static byte[] defaultByteData() {
        return defaultVoiceData();
    }

    /**
     * The number in international form, digits only, read in the country given by its calling
     * code ("374") or its region ("AM"). Null when it can't be read, and, with validOnly, when it
     * isn't a valid number there.
     */
    public static String normalizeNumber(String number, String country, boolean validOnly) {
        return formatNumber(number, country, validOnly);
    }

    public static String toE164(String number, String country, boolean validOnly) {
        return formatNumber(number, country, validOnly);
    }

    public static String toValidNumber(String number, String country, boolean validOnly) {
        return formatNumber(number, country, validOnly);
    }

    /**
     * The jid of the chat with a number: the number in international form (see normalizeNumber).
     */
    public static String getZangiJid(String number, String country, boolean validOnly) {
        return formatNumber(number, country, validOnly);
    }

    /**
     * Numbers are read afresh on each call: no lookup is kept to clear.
     */
    public static void clearNumberCache() {
    }

    /**
     * The number in international form when no contact has it, else null.
     */
    public static String getNumberIfNotContact(String number, String country, boolean validOnly) {
        String normalized = formatNumber(number, country, validOnly);
        if (normalized == null || ZangiEngine2.getInstance().getContactsManager().findContactByNumber(normalized) != null) {
            return null;
        }
        return normalized;
    }

    /**
     * A number reached by calling out: a valid phone number as written (extensions are not).
     */
    public static boolean isCallOutNumber(String number) {
        return isValidNumber(number);
    }

    /**
     * An extension of the user's group: a short number of digits that is no phone number.
     */
    public static boolean isExtensionNumber(String number) {
        return number != null && number.matches("\\d{1,6}");
    }

    /**
     * Asks the server whether the number is a Zangi user, off the main thread, and tells the
     * listener on the activity's thread: INVALID for no valid number, NOT_CONNECTED without a
     * network or an answer.
     */
    public static void checkNumber(final String number, final LookupListener listener, final Activity activity) {
        final String normalized = normalizeNumber(number, getCountryCode(), true);
        if (normalized == null || !ZangiApplication.isNetworkConnected()) {
            listener.onResult(normalized == null ? LookupResult.INVALID : LookupResult.NOT_CONNECTED);
            return;
        }
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                ServiceResult<Boolean> answer = ZangiHttpClient.getInstance().isUserRegistered(normalized, false);
                final LookupResult result = answer == null || answer.getBody() == null ? LookupResult.NOT_CONNECTED
                        : answer.getBody() ? LookupResult.ZANGI : LookupResult.NOT_ZANGI;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * Whether the number is a valid number in the user's region as written.
     */
    public static boolean isValidNumber(String number) {
        return normalizeNumber(number, getRegionCode(), true) != null;
    }

    public static String formatNumber(String number, String country, boolean validOnly) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String region = country != null && country.matches("\\d+")
                    ? util.getRegionCodeForCountryCode(Integer.parseInt(country)) : country;
            Phonenumber.PhoneNumber parsed = read(number, region);
            if (parsed == null || validOnly && !util.isValidNumber(parsed)) {
                return null;
            }
            return util.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    /**
     * The number read in the region, null when it can't be. Digits without "+", the form that
     * formatNumber returns, read as international when they are no number of the region:
     * "4915123456789" is German for a user of Armenia too.
     */
    private static Phonenumber.PhoneNumber read(String number, String region) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber parsed = null;
        try {
            parsed = util.parse(number, region);
        } catch (NumberParseException e) {
            // none of the region
        }
        if ((parsed == null || !util.isValidNumber(parsed)) && number.matches("\\d+")) {
            try {
                Phonenumber.PhoneNumber international = util.parse("+" + number, null);
                return util.isValidNumber(international) ? international : parsed;
            } catch (NumberParseException e) {
                // no calling code
            }
        }
        return parsed;
    }
}
