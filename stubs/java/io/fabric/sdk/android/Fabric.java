// Stand-in for Fabric (not served): crash reporting is not rebuilt; with() starts the kits locally.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private static boolean initialized;

    private Fabric() {
    }

    public static synchronized void with(Context context, Kit... kits) {
        for (Kit kit : kits)
            kit.onStart(context);
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
