// Stand-in for an unidentified event-log library (not served): writes the entry to the Android log.
package com.b.a;

import android.util.Log;

public final class m {
    private m() {
    }

    public static void a(String message, o level) {
        Log.i("EventLog", level + ": " + message);
    }
}
