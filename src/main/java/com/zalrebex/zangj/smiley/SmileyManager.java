package com.zalrebex.zangj.smiley;

import android.content.Context;

/**
 * Readies the smiley table when the service starts, so the first chat doesn't wait for it.
 */
public final class SmileyManager {

    private SmileyManager() {
    }

    public static void init(Context context) {
        // SmileyParser builds its table and pattern when its class is first used.
        SmileyParser.replaceSmileys("");
    }
}
