/*
 * Handles inline replies typed into a message notification. For action code 4 it reads the reply
 * text, sends it to the notified jid, marks that conversation read and resets its unread count. It
 * then cancels the notifications and refreshes the app icon badge and the chat tab badge.
 */
package com.zalrebex.zangj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.ZangiConstants;
import com.zalrebex.zangj.core.model.sms.MsgNotification;

public class ReplyMessageBroadcastReceiver extends BroadcastReceiver {
	private final static String TAG = ReplyMessageBroadcastReceiver.class.getCanonicalName();
	
	/**
	 * Must match ACTION_SHOW_SMS in the navigation activities, which read the same ZANGI_ACTION
	 * extra.
	 */
	public static final int ACTION_SHOW_SMS = 4;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The action string is read but not used; every intent goes to handleAction.
		intent.getAction();
		handleAction(intent);
	}
	
	private void handleAction(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || extras.get(ZangiConstants.ZANGI_ACTION) == null) {
			return;
		}
		Logger.d(TAG, "Action=" + extras.getInt(ZangiConstants.ZANGI_ACTION));
		
        switch (extras.getInt(ZangiConstants.ZANGI_ACTION)) {
			case ACTION_SHOW_SMS:
				MsgNotification msgNotification = extras.getParcelable(ZangiConstants.UNREAD_MSG_ACTION);
				String jid = "";
				if (msgNotification != null) {
					jid = msgNotification.getJid();
				}
            	
				// Text typed into the notification's inline reply field
				Bundle inputResults = RemoteInput.getResultsFromIntent(intent);
            	if (inputResults != null) {
	            	String replyMessage = String.valueOf(inputResults.getCharSequence("com.zalrebex.zangj.REPLY_MESSAGE_TEXT"));
	                // Group conversations are told apart by a "gid" prefix on the jid; an empty
	                // jid counts as a one-to-one chat.
	                boolean isGroup = jid.startsWith("gid");
	                
	            	ZangiEngine.getInstance().getMessagingService().sendMessage(jid, replyMessage, isGroup, null, null);

					// The conversation is marked read right after sending, so its unread count,
					// notification and badges can be cleared below.
					ZangiEngine.getInstance().getMessagingService().markConversationAsRead(jid, false, false);

					ZangiEngine engine = ((ZangiEngine) ZangiEngine.getInstance());
					engine.getConversationService().resetUnreadCount(jid);
					engine.cancelNotifications();

					engine.cancelMessageNotification(jid);

					// After the counts are reset, the icon badge is recomputed and the chat tab is
					// told to refresh its badge.
					ZangiMainApplication.setAppIconBadge(ZangiApplication.getContext());
					ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.zangj.ScreenTabSms.badge"));
            	}
				break;
		}
	}
}
