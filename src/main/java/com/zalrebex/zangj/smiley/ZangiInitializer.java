package com.zalrebex.zangj.smiley;

import android.content.Context;

import com.zalrebex.zangj.core.contacts.FileUtils;

/**
 * What a registered account needs before it is used: the app's folders.
 */
public final class ZangiInitializer {

    private ZangiInitializer() {
    }

    public static void initialize(Context context) {
        FileUtils.prepareStorage();
    }
}
