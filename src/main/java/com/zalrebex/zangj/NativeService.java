/*
 * Long-running background service that connects the engine to app-wide broadcasts. onCreate
 * registers the unread-message and missed-push receivers and hands the sound resources to the
 * engine. onStartCommand registers the registration, invite and network receivers if they are
 * missing, starts login, passes invite intents on and broadcasts that the service started.
 * onDestroy unregisters all five receivers. When the app's task is swiped away, an alarm restarts
 * the service about one second later.
 */
package com.zalrebex.zangj;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.ZangiConstants;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.zangj.receivers.InviteReceiver;
import com.zalrebex.zangj.receivers.MissedPushNotificationReceiver;
import com.zalrebex.zangj.receivers.NetworkReceiver;
import com.zalrebex.zangj.receivers.RegistrationReceiver;
import com.zalrebex.zangj.receivers.UnreadSmsReceiver;
import com.zalrebex.zangj.smiley.SmileyManager;


public class NativeService extends ZangiNativeService {
	private static final String TAG = NativeService.class.getCanonicalName();
	/**
	 * Action of the broadcast sent at the end of every onStartCommand, with the "started" extra
	 * set to true.
	 */
	public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";
	
	/**
	 * Each receiver field is null until its receiver is registered and is set back to null on
	 * destroy; the null checks in onStartCommand rely on this to avoid registering twice.
	 */
	private RegistrationReceiver mRegistrationReceiver;
    private UnreadSmsReceiver mUnreadSmsReceiver;
    private InviteReceiver mInviteReceiver; 
    private NetworkReceiver mNetworkReceiver;
    private MissedPushNotificationReceiver mMissedPushNotify;

    @Override
	public void onTaskRemoved(Intent rootIntent) {
    	super.onTaskRemoved(rootIntent);
    	Logger.d(TAG, "SVC-Taskremoved");
        
    	// Schedule a restart of the service shortly after its task is removed
    	Intent restartServiceIntent = new Intent(getApplicationContext(), NativeService.class);
    	// With request code 1001 and FLAG_ONE_SHOT, the pending intent can launch the service only
    	// once.
    	PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1001, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
    	AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
    	// ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, so the restart fires
    	// about 1000 ms later even while the device sleeps.
    	alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.info(TAG, "onCreate()");
		
        // These two receivers are registered here because onCreate runs only once per service
        // instance.
        mUnreadSmsReceiver = new UnreadSmsReceiver();
        registerReceiver(mUnreadSmsReceiver, new IntentFilter("com.zalrebex.zangj.XMPP_NOTIFICATION_UNREAD_MSG"));
        mMissedPushNotify = new MissedPushNotificationReceiver();
        registerReceiver(mMissedPushNotify, new IntentFilter(ZangiConstants.MISSED_PUSH_NOTIFY_ACTION));
        
		// The same in-call ringtone goes to both the general sound manager and the call sound
		// manager.
		ZangiEngine.getInstance().getSoundManager().setDeleteSound(R.raw.delete);
		ZangiEngine.getInstance().getSoundManager().setSmsSound(R.raw.sms);
		ZangiEngine.getInstance().getSoundManager().setRingtone(R.raw.rington);
		ZangiEngine.getInstance().getSoundManager().setInCallRingtone(R.raw.in_call_ringtone);
		ZangiEngine.getInstance().getCallSoundManager().setInCallRingtone(R.raw.in_call_ringtone);

	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Logger.info(TAG, "onStart()");
        // onStartCommand runs on every start request, so each receiver is created and registered
        // only while its field is still null.
        if (mRegistrationReceiver == null) {
        	Logger.info(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new RegistrationReceiver();
            registerReceiver(mRegistrationReceiver, new IntentFilter("com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED"));
        }
        // The stored account signs in once the receiver of the engine's answer is registered.
        ((ZangiEngine) ZangiEngine.getInstance()).login();
        
        if(mInviteReceiver == null){
        	Logger.info(TAG, "!!!!!Register Invite receiver");
        	mInviteReceiver = new InviteReceiver(this);
        	registerReceiver(mInviteReceiver, new IntentFilter("com.zalrebex.zangj.ACTION_INVITE_EVENT"));
        }
        
        if(mNetworkReceiver == null){
        	mNetworkReceiver = new NetworkReceiver();
        	registerReceiver(mNetworkReceiver, new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE));
        }
        
        // Start intents that carry event args under EXTRA_ARGS are treated as invite events;
        // mInviteReceiver is non-null here because the block above just ensured it.
        if(intent != null && intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS) != null){
        	mInviteReceiver.handleInviteEvent(intent, getApplicationContext());
        }
        
        Intent stater = new Intent(ACTION_STATE_EVENT);
        stater.putExtra("com.zalrebex.zangj.started", true);
        sendBroadcast(stater);
        
        SmileyManager.init(ZangiApplication.getContext());
		// With START_STICKY the system recreates the service after killing it and may pass a null
		// intent, which is why the intent is null-checked above.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Logger.info(TAG, "onDestroy()");
		// Receivers are unregistered before super.onDestroy while the service context is still
		// alive.
		unregisterReceivers();
		super.onDestroy();
	}	
	
	/**
	 * Each field is cleared after unregistering so the null checks treat that receiver as
	 * unregistered again.
	 */
	private void unregisterReceivers() {
        safeUnregisterReceiver(mRegistrationReceiver);
        mRegistrationReceiver = null;
        safeUnregisterReceiver(mUnreadSmsReceiver);
        mUnreadSmsReceiver = null;
        safeUnregisterReceiver(mInviteReceiver);
        mInviteReceiver= null;
        safeUnregisterReceiver(mNetworkReceiver);
        mNetworkReceiver= null;
        safeUnregisterReceiver(mMissedPushNotify);
        mMissedPushNotify= null;
    }
    
    /**
     * Exceptions are swallowed, such as the IllegalArgumentException for a receiver that was never
     * registered, so one failure does not stop the remaining receivers from being unregistered.
     */
    private void safeUnregisterReceiver(BroadcastReceiver receiver) {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }
}
