/*
 * Handles an unread-message broadcast. If that sender's conversation is already showing in the
 * foreground, the message is marked as read. Otherwise a notification is posted and
 * QuickChatActivity may pop up. The popup path checks the quick-chat setting, the call state, the
 * top task, the keyguard and the shared QuickChatActivity.isQuickChatOpened flag. The static
 * lastQuickChat time spaces out popups across broadcasts.
 */
package com.zalrebex.zangj.receivers;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.MsgNotification;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.ScreenHolder.ChatNavigator;
import com.zalrebex.zangj.screens.phone.PhoneScreenState;
import com.zalrebex.zangj.screens.sms.QuickChatActivity;

import java.util.List;

public class UnreadSmsReceiver extends BroadcastReceiver {

    private static final String TAG = UnreadSmsReceiver.class.getCanonicalName();
    /**
     * Holds the time of the last popup launch in milliseconds. Starting at -1 makes the first gap
     * check pass: any current time minus -1 is far above 50.
     */
    private static long lastQuickChat = 0 - 1;
    
    @Override
    public void onReceive(Context context, Intent intent) {
        ZangiMainApplication.setAppIconBadge(context);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final MsgNotification msgNotification = intent.getParcelableExtra(FeatureFlags.UNREAD_MSG_ACTION);
        // Marking as read needs all of these: a calling activity instance; the phone screen
        // visible or a chat shown; a registered number equal to the notification's number; and the
        // engine not in background mode.
        if (CallingFragmentActivity.getInstance() != null && (PhoneScreenState.visible || isConversationActivityInTop()) && ZangiEngine.getInstance2().getRegistrationService().getRegisteredNumber() != null && ((ZangiEngine)ZangiEngine.getInstance2()).getRegistrationService().getRegisteredNumber().equals(msgNotification.getNumber()) && !((ZangiEngine)ZangiEngine.getInstance2()).isBackgroundMode()) {
            ZangiEngine.getInstance2().getAccountService().markAsRead(msgNotification.getNumber());
        } else {
            // The icon depends on an exact match with the send_audio_message string: a match gets
            // the voice icon, any other text gets the message icon. The notification is built from
            // the extra read again, not from msgNotification.
            if (msgNotification.getText().equals(context.getString(R.string.send_audio_message))) {
                Intent in = intent;
                ((ZangiEngine)ZangiEngine.getInstance2()).showMessageNotification(R.drawable.voice_icn_notification, in.getParcelableExtra(FeatureFlags.UNREAD_MSG_ACTION));
            } else {
                Intent in = intent;
                ((ZangiEngine)ZangiEngine.getInstance2()).showMessageNotification(R.drawable.message_icon_notifi, in.getParcelableExtra(FeatureFlags.UNREAD_MSG_ACTION));
            }
            if (ZangiEngine.getInstance2().getAccountService().getBoolean(FeatureFlags.QUICK_CHAT_ENABLE, true)) {
                if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_OFFHOOK) {
                    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
                    if (taskInfo != null && !taskInfo.isEmpty()) {
                        ComponentName componentInfo = taskInfo.get(0).baseActivity;
                        KeyguardManager myKM = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                        String iIdntiti = ZangiEngine.getInstance2().getConnectionService().getString(FeatureFlags.CURRENT_JID_FROM_QUICK_CHAT, "");
                        Logger.debug("QUICK_CHAT_ACTIVITY", iIdntiti);
                        // When no quick chat is open, the stored chat id is treated as stale. It
                        // is cleared in storage (only if longer than one character) and also
                        // locally, so the check below lets the popup through.
                        if (!QuickChatActivity.isQuickChatOpened) {
                            if (iIdntiti.length() > 1) {
                                ZangiEngine.getInstance2().getConnectionService().setString(FeatureFlags.CURRENT_JID_FROM_QUICK_CHAT, "", true);
                            }
                            iIdntiti = "";
                        }
                        // The message is looked up by the id string in the
                        // QUICK_SMS_VALUE_SERIALIZABLE extra. A null result ends handling, with
                        // the notification already shown.
                        ZangiMessage zangiMessage = ZangiEngine2.getInstance().getAccountService().getMessage(intent.getStringExtra("com.zalrebex.zangj.QUICK_SMS_VALUE_SERIALIZABLE"));
                        if (zangiMessage != null) {
                            // An open quick chat gets a new popup only when its stored chat id is
                            // empty, one character long, or equal to this message's chat.
                            if (!QuickChatActivity.isQuickChatOpened || iIdntiti.length() <= 1 || iIdntiti.equals(zangiMessage.getChat())) {
                                boolean currentBackgroundStatus;
                                // The app counts as in the foreground only when all three hold:
                                // the top task's base activity belongs to this package, no quick
                                // chat is open, and the keyguard is not restricting input.
                                if (componentInfo != null && !QuickChatActivity.isQuickChatOpened && componentInfo.getPackageName().equals(context.getPackageName()) && myKM.inKeyguardRestrictedInputMode() == false) {
                                    currentBackgroundStatus = false;
                                } else {
                                    currentBackgroundStatus = true;
                                }

                                // A popup needs three things: no calling activity, more than 50 ms
                                // since the last launch, and the app not in the foreground. For
                                // example, two broadcasts 30 ms apart open only one popup.
                                if (CallingFragmentActivity.getInstance() == null && System.currentTimeMillis()-lastQuickChat > 50 && currentBackgroundStatus) {
                                Intent activityIntent = new Intent(ZangiMainApplication.getContext(), QuickChatActivity.class);
                                activityIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                                activityIntent.addFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                                activityIntent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
                                activityIntent.putExtra("com.zalrebex.zangj.QUICK_SMS_VALUE", intent.getStringExtra("com.zalrebex.zangj.QUICK_SMS_VALUE_SERIALIZABLE"));
                                ZangiMainApplication.getContext().startActivity(activityIntent);
                                lastQuickChat = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reports a chat as shown whenever ChatNavigator has a current entry. The waiting activity is
     * only logged.
     */
    public boolean isConversationActivityInTop() {
        Logger.debug(TAG, "!!!!!currentActivity" + ZangiEngine.getInstance2().getWaitingActivity());
        return ChatNavigator.getCurrent() != null ? true : false;
    }
}
