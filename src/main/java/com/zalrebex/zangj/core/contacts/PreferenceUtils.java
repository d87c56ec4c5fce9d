/*
 * Static shortcuts that forward string writes and boolean reads to ZangiEngine2's account service,
 * so callers need not fetch the engine themselves.
 */
package com.zalrebex.zangj.core.contacts;

import com.zalrebex.zangj.ZangiEngine2;

public class PreferenceUtils {
    public static void putString(String key, String value) {
        ZangiEngine2.getInstance().getAccountService().putString(key, value);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return ZangiEngine2.getInstance().getAccountService().getBoolean(key, defaultValue);
    }
}
