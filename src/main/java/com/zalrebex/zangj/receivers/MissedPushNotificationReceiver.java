/*
 * Builds and shows the missed-call notification, then refreshes the app icon badge. With more than
 * one missed call it shows a counted title; otherwise it names the caller, using the contact name
 * when one is found.
 */
package com.zalrebex.zangj.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.recent.MissedCallNotification;

public class MissedPushNotificationReceiver extends BroadcastReceiver {
	
	private static final String TAG = MissedPushNotificationReceiver.class
			.getCanonicalName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// The count is read from configuration, not from the intent, and defaults to 0 when
		// absent.
		int missedCounts = ZangiEngine.getInstance2().getConfigurationService().getInt(FeatureFlags.MISSED_CALLS_COUNT, 0);
		
		MissedCallNotification notNo = new MissedCallNotification();
		// For example, a stored count of 3 gives the title "Missed calls(3)" with an empty number;
		// counts of 0 or 1 take the single-caller path.
		if (missedCounts > 1) {
			notNo.setTitle("Missed calls("
					+missedCounts+")");
			notNo.setNumber("");
		} else {
			ZangiContact c = ZangiEngine.getInstance2().getContactService()
					.getContactByNumber(intent.getStringExtra(FeatureFlags.MISSED_CALL_NUMBER));
			String phone = intent.getStringExtra(FeatureFlags.MISSED_CALL_NUMBER);
			if (c != null) {
				notNo.setTitle("Missed call");
				notNo.setNumber("+"+phone);
				
				notNo.setName(c.getName());
				notNo.setDate(intent.getStringExtra(FeatureFlags.MISSED_CALL_DATE));
			} else {
				notNo.setTitle("Missed call");
				notNo.setNumber("+"+phone);
				notNo.setName("+"+phone);
				notNo.setDate(intent.getStringExtra(FeatureFlags.MISSED_CALL_DATE));
			}
		}
		((ZangiEngine) ZangiEngine.getInstance2()).showMissedCallNotification(
				R.drawable.missed_icn_notification,
				notNo);
		int count = ((ZangiEngine) ZangiEngine.getInstance2()).getMessagingService()
				.getUnreadMessageCount();
		int totalCount = ZangiEngine.getInstance2().getConfigurationService()
				.getInt(FeatureFlags.MISSED_CALLS_COUNT, 0) + count;
		// The badge is recomputed from the context after the notification is shown.
		ZangiMainApplication.setAppIconBadge(context);
	}
	
}
