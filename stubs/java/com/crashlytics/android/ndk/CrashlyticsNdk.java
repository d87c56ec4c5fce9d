// Stand-in for Crashlytics' NDK kit (not served): native crash reporting is not rebuilt.
package com.crashlytics.android.ndk;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class CrashlyticsNdk extends Kit {
    @Override
    protected void onStart(Context context) {
        Log.i("CrashlyticsNdk", "native crash reporting stand-in started");
    }
}
