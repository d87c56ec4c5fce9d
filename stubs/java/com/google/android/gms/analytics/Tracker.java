// Stand-in for Google Play services analytics (not served): a tracker that sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    private final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    @Override
    public String toString() {
        return "Tracker(" + configResId + ")";
    }
}
