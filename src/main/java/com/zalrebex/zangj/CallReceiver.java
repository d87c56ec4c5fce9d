/*
 * Follows phone call state changes and applies them to the app's active AV session. Each broadcast
 * detaches the listener stored by an earlier instance with LISTEN_NONE, then attaches this
 * instance's listener and stores it, so one listener stays active. On off-hook or ringing the
 * caller number is broadcast inside the app's package. The listener then resumes, holds or answers
 * the active session by state, and sends a CALL_RECIVER broadcast when no session is active.
 */
package com.zalrebex.zangj;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalrebex.zangj.core.contacts.Checker;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.core.signal.CallConstants;

public class CallReceiver extends WakefulBroadcastReceiver {

    /**
     * Static, so it is shared by all instances: set on ringing or off-hook with an active session
     * and cleared on idle with one. Off-hook holds an in-call session only when this is already
     * true.
     */
    public static boolean mWasRinging = false;
    private static final String TAG = CallReceiver.class.getCanonicalName();
    /**
     * Static so a later receiver instance can detach the listener an earlier instance attached.
     */
    private static PhoneStateListener sRegisteredListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (sRegisteredListener != null) {
            mTelephonyManager.listen(sRegisteredListener, PhoneStateListener.LISTEN_NONE);
        }
        mTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        sRegisteredListener = phoneStateListener;
    }

    public void sendBroadcastWithCallNumber(String number) {
        Intent intent = new Intent("com.zalrebex.zangj.CALLING_PHONE_NUMBER_FOR_LOGIN");
        intent.putExtra("com.zalrebex.zangj.PHONE_NUMBER_FOR_LOGIN", number);
        Context appContext = ZangiApplication.getContext();
        // setPackage limits the broadcast to receivers in this app's own package.
        intent.setPackage(appContext.getPackageName());
        appContext.sendBroadcast(intent);
    }

    private Context mContext;
    private Intent mIntent;
    private TelephonyManager mTelephonyManager;

    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger.debug(TAG, "INCOMING_CALL_NUMBER ==== " + incomingNumber);
            Logger.debug(TAG, "CALL_STATE==== " + state);


            if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
                // Null, and numbers of four characters or fewer, become "no_cli"; for example
                // "1234" is replaced while "12345" is sent as is.
                String ci = (incomingNumber != null && incomingNumber.length() > 4) ? incomingNumber : "no_cli";
                Logger.debug(TAG, "INCOMING_CALL_NUMBER_SEND_BR ==== " + incomingNumber);
                sendBroadcastWithCallNumber(ci);
            }

            // The session for which isActive() returns true, or null when none is active.
            AVSession currentSession = AVSession.findSession(new Checker<AVSession>() {
                @Override
                public boolean test(AVSession obj) {
                    return obj != null && obj.isActive();
                }
            });

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (currentSession != null) {
                        // A session held during the phone call is resumed once the phone goes
                        // idle.
                        if (currentSession.isHeld()) {
                            currentSession.resume();
                        }
                        mWasRinging = false;
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (currentSession == null) {
                        ZangiMainApplication.getContext().sendBroadcast(new Intent("com.zalrebex.zangj.CALL_RECIVER"));
                        break;
                    } else if (currentSession.getState() == CallConstants.CallState.IN_CALL) {
                        if (!currentSession.isHeld() && mWasRinging) {
                            currentSession.hold();
                        }
                    } else {
                        currentSession.answer();
                    }
                    // Reached from both non-null branches, so a later off-hook with an in-call
                    // session will hold it.
                    mWasRinging = true;
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (currentSession == null) {
                        ZangiMainApplication.getContext().sendBroadcast(new Intent("com.zalrebex.zangj.CALL_RECIVER"));
                    } else {
                        mWasRinging = true;
                    }
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
}
