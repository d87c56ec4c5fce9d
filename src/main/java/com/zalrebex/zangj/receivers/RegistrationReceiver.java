/*
 * Turns registration broadcasts into startup work. It reads ZangiRegistrationEventArgs from the
 * intent, and only for REGISTRATION_OK does it act: it starts the engine, rebroadcasts the
 * success, stores the isRegistred flag, starts the registration service and initializes
 * ZangiInitializer. All other event types, including both in-progress ones, pass through the
 * switch with no effect. Every event that arrived with args is logged after the switch.
 */
package com.zalrebex.zangj.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.events.RegistrationEventType;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangj.smiley.ZangiInitializer;

public class RegistrationReceiver  extends BroadcastReceiver{
	private static final String TAG = RegistrationReceiver.class.getCanonicalName();
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(TAG, "!!!!! onReceive");
		ZangiRegistrationEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EVENT_ARGS);
		if (args == null) {
			Logger.warning(TAG, "Invalid event args");
		} else {
			RegistrationEventType value = args.getEvent();
			switch (value) {
			case REGISTRATION_OK:
				ZangiEngine.getInstance2().startEngine2();
				Intent regIntent = new Intent ("com.zalrebex.zangj.RTMP_REGISTRATION_OK");
				context.sendBroadcast(regIntent);
				ZangiEngine.getInstance2().getConnectionService().setBoolean("isRegistred", true, true);
				ZangiEngine.getInstance2().getRegistrationService().start();
				// Initialization is given the application context rather than the receiver's
				// context, which Android only guarantees for the duration of onReceive.
				ZangiInitializer.initialize(ZangiApplication.getContext());
				break;
			case REGISTRATION_INPROGRESS:
				break;
			case UNREGISTRATION_INPROGRESS:
				break;
			default:
				break;
			}
			Logger.info(TAG, "!!!!! args ="+value.toString());
			
		}
	}

}
