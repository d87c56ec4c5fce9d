/*
 * Logs each received broadcast and, for NEW_OUTGOING_CALL, the number from its PHONE_NUMBER extra;
 * other actions are logged only on entry, and no state is changed or passed on.
 */
package com.zalrebex.zangj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangj.core.contacts.Logger;

public class DialBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("DileBroadCastReceiver", "In onReceive()");
        String action = intent.getAction();
        if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
            String phoneNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
            Logger.info("DialBroadcast Receiver", "Number is: " + phoneNumber);
        }
    }
}
