/*
 * Carries no data, because the event itself is the message: writeToParcel writes nothing and
 * createFromParcel reads nothing. ACTION_NETWORK_CHANGE is the Intent action for it.
 */
package com.zalrebex.zangj.core.events;

import android.os.Parcel;

/** The device's network connection changed. */
public class ZangiNetworkChangeEventArgs extends ZangiEventArgs {

    public static final String ACTION_NETWORK_CHANGE = "com.zalrebex.zangj.ACTION_NETWORK_CHANGE";

    /**
     * Must stay in step with createFromParcel, which reads nothing back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<ZangiNetworkChangeEventArgs> CREATOR = new Creator<ZangiNetworkChangeEventArgs>() {
        @Override
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs();
        }

        @Override
        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };
}
