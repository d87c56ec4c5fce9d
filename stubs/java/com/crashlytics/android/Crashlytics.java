// Stand-in for Crashlytics (not served): crash reporting is not rebuilt; nothing leaves the device.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static volatile String userIdentifier = "";

    @Override
    protected void onStart(Context context) {
        Log.i("Crashlytics", "crash reporting stand-in started");
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
