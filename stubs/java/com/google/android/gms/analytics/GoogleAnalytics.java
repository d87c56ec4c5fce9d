// Stand-in for Google Play services analytics (not served): analytics is not rebuilt; trackers send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId: the tracker's XML configuration */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
