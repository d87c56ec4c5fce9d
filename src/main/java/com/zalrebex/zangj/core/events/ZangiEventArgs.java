package com.zalrebex.zangj.core.events;

import android.os.Parcelable;

/**
 * Base of the event arguments that the engine broadcasts in Intents. The extra keys are one key
 * under several names: senders write under one of them and each receiver reads under its own.
 */
public abstract class ZangiEventArgs implements Parcelable {

    public static final String EXTRA_ARGS = "com.zalrebex.zangj.EVENT_ARGS";
    public static final String EVENT_ARGS = EXTRA_ARGS;
    public static final String EXTRA_EVENT_ARGS = EXTRA_ARGS;
    public static final String ZANGI_EVENT = EXTRA_ARGS;

    @Override
    public int describeContents() {
        return 0;
    }
}
