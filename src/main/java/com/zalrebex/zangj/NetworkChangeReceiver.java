/*
 * On every broadcast it receives, waits two seconds and then broadcasts two heartbeat actions,
 * which the log labels as GCM heartbeats.
 */
package com.zalrebex.zangj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalrebex.zangj.core.contacts.Logger;

public class NetworkChangeReceiver extends BroadcastReceiver {
	private final static String TAG = NetworkChangeReceiver.class.getCanonicalName();
	
	@Override
	public void onReceive(final Context context, final Intent intent) {  
		// The Handler uses the looper of the thread running onReceive, and the runnable fires
		// after 2 * 1000 = 2000 ms.
		new Handler().postDelayed(new Runnable() {	
			@Override
			public void run() {
				context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
	            context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
	            Logger.d(TAG, "GCM HeartBeat sent");
			}
		}, 2 * 1000);	
	}
}
