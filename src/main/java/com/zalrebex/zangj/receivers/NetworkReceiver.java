/*
 * Shuts down the engine singleton when a network-change broadcast carries
 * ZangiNetworkChangeEventArgs under ZangiEventArgs.EVENT_ARGS. The contents of the args are never
 * read, so any such broadcast triggers the shutdown.
 */
package com.zalrebex.zangj.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiNetworkChangeEventArgs;

public class NetworkReceiver extends BroadcastReceiver {

    private static final String TAG = MissedPushNotificationReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        ZangiNetworkChangeEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EVENT_ARGS);
        // If the args are missing, it only logs a warning and leaves the engine running.
        if (args == null) {
            Logger.warning(TAG, "Invalid event args");
        } else {
            ((ZangiEngine)ZangiEngine.getInstance2()).shutdown();
        }
    }
}
