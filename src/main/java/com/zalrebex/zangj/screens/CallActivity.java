/*
 * Handles calls from two sources, in order. First, a number in the CALLING_ACTION extra is dialed
 * right away. Second, a data URI is handed to the home screen or the main activity. Both paths
 * call finish, and the URI check still runs after the first path has finished.
 */
package com.zalrebex.zangj.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangj.calls.CallUtils;

public class CallActivity extends AppModeNotifierActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		Bundle b = getIntent().getExtras();
		if (b != null) {
			String callNumber = b.getString(FeatureFlags.CALLING_ACTION);
			if (callNumber != null) {
				// Optional cleanup before dialing. The message notification is keyed by the number
				// without its first character plus the messaging domain: for example, +123 gives
				// 123@ followed by the domain. The missed-call notification can be cancelled too.
				boolean hideMsgNotification = getIntent().getBooleanExtra(FeatureFlags.HIDE_MSG_NOTIFICATION_ACTION, false);
				if (hideMsgNotification) {
					((ZangiEngine)ZangiEngine.getInstance2()).hideNotification(callNumber.substring(1, callNumber.length())+"@msg.messaging.example");
				} 
				boolean hideMsgNotifMiss = getIntent().getBooleanExtra(FeatureFlags.HIDE_MSG_NOTIFICATION_FROM_MISSED_ACTION, false);
				if (hideMsgNotifMiss) {
					((ZangiEngine)ZangiEngine.getInstance2()).cancelMissedCallNotification();
				} 
				
				// The plus sign is added after the notification key is built, so 123 is dialed as
				// +123.
				if (!callNumber.startsWith("+")) {
					callNumber = "+" + callNumber;
				}
				CallUtils.placeCall(this, callNumber);
				finish();
			}
		}
		
		Uri data = in.getData();
		if (data != null) {
			String dta = data.toString();
			AVSession session = AVSession.getCurrent();
			// A URI without the tel scheme is stored whole. With the continue flag set, the home
			// screen opens on tab 1; otherwise MainZangiActivity starts in a new task.
			if (data.getScheme() == null || !data.getScheme().equals("tel")) {
				if (getConfigurationService().getBoolean("continue", false)) {
					MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 1);
					getScreenService().navigateTo(HomeActivity.class);
					getConfigurationService().setBoolean("FROM_CALL_ACTIVITY", true);
					getConfigurationService().setString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", dta);
				} else {
					Intent i = new Intent(CallActivity.this, MainZangiActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
				finish();
			} else {
				// Drops the four-character tel: prefix, then removes spaces, dashes and brackets.
				// For example, tel:+1 (234) 567-8 becomes +12345678.
				String title = dta.substring(4, dta.length());
				title = title.replace(" ", "");
				title = title.replace("-", "");
				title = title.replace("(", "");
				title = title.replace(")", "");
				Logger.debug("Call_Activity", title);
				if (getConfigurationService().getBoolean("continue", false)) {
					// If an AVSession is already active, a toast is shown and the new number is
					// not handed to the home screen.
					if (session != null) {
						BaseScreenFragment.showToastResource(this, R.string.is_on_anoter_call);
						finish();
					} else {
						MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 1);
						getScreenService().navigateTo(HomeActivity.class);
						getConfigurationService().setBoolean("FROM_CALL_ACTIVITY", true);
						getConfigurationService().setString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", title);
					}
				} else {
					Intent i = new Intent(CallActivity.this, MainZangiActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
				finish();
			}
		}
	}
}
