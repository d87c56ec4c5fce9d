package com.zalrebex.zangj.core.contacts;

import com.zalrebex.zangj.ZangiEngine2;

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
     * The name the app stores a file or database of the given plain name under.
     */
    public static String getAppSpecificName(String name) {
        return HashUtils.getHashDatabaseName(name);
    }
}
