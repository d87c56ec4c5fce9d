/*
 * Turns call-invite events into sounds, wake locks, foreground-service state and UI events. A
 * broadcast carrying ZangiInviteEventArgs reaches onReceive, which passes it to handleInviteEvent;
 * that method looks up the AVSession by id and switches on the event type. Setup events start the
 * ringtone or ringback and put the owning NativeService into the foreground with a call
 * notification. Ending events release the session, stop tones, play an end sound, release audio
 * and the power lock, and leave the foreground. Most branches end by re-sending a ZangiUIEventArgs
 * as a sticky UI broadcast, and the onForegroundMode flag keeps foreground start and stop paired.
 */
package com.zalrebex.zangj.receivers;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.NativeService;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangj.core.events.ZangiUIEventArgs;
import com.zalrebex.zangj.core.events.ZangiUIEventType;
import com.zalrebex.zangj.core.media.MediaType;
import com.zalrebex.zangj.core.signal.AVSession;

/**
 * One receiver instance is tied to one NativeService, so its foreground flag tracks that service's
 * foreground state only while all start and stop calls go through this instance.
 */
public class InviteReceiver extends BroadcastReceiver {
	
	private static final String TAG = InviteReceiver.class.getCanonicalName();
	
	/**
	 * The service whose startForeground and stopForeground are called; it is set once by the
	 * constructor.
	 */
	private NativeService mNativeServiceInstance;
	/**
	 * True between a startOnForegroundService that took effect and the next
	 * stopOnForegroundService; it turns repeated starts or stops into no-ops.
	 */
	private boolean onForegroundMode = false;
	
	
	/**
	 * The service must be non-null, because the foreground helpers call it without a check.
	 */
	public InviteReceiver(NativeService nativeService) {
		this.mNativeServiceInstance = nativeService;
	}
	
	/**
	 * All work is done synchronously on the receiver's thread by handleInviteEvent, which is also
	 * public so the same dispatch can be driven directly with an intent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info(TAG, "!!!!!Handle Invite");
		handleInviteEvent(intent, context);
	}
	
	/**
	 * Two early exits come before any side effect: a missing event payload and a session id with
	 * no live AVSession. Both only log, so no UI event is sent for them.
	 */
	public void handleInviteEvent(Intent intent, Context context) {
		ZangiInviteEventArgs args = intent
				.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
		
		if (args == null) {
			Logger.error(TAG, "!!!!!Invalid event args");
			return;
		}
		
		Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AV Session iD = "+args.getSessionId());
		// The session is resolved once here and reused by every branch, including after
		// releaseSession, so the local reference stays valid for the final UI event.
		AVSession session = AVSession.getSession(args.getSessionId());
		if (session == null) {
			Logger.debug(TAG, "PING-PONG ERRORRRRRR !!!! OnRtmpEvent handleInviteEvent SESSION IS NULL");
			return;
		}
		Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent Session"+session);
		MediaType mediaType = args.getMediaType();
		Logger.error(TAG, "!!!!!Native invite: " + args.getEventType());
		// Event types not listed fall to the default case and are ignored without any UI
		// broadcast.
		switch (args.getEventType()) {
		
		// For non-audio/video media this branch does nothing, not even the UI event.
		case INPROGRESS: case OUTGOING:
			
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING Session iD = "+session.getId());
			if (MediaType.isAudioOrVideo(mediaType)) {
				
				// An already active session means the outgoing setup already ran, so tones, the
				// lock and the notification are not started a second time.
				if (session.isActive()) {
					break;
				}
				
				// Stopping every sound before preparing the outgoing route keeps a leftover
				// ringtone or end sound from playing over the ringback.
				ZangiEngine.getInstance2().getMediaPlayerService().stopAllSounds();
				ZangiEngine.getInstance2().getMediaPlayerService().prepareOutgoingAudio();
				
				ZangiEngine.getInstance2().getRingbackToneService().start();
				
				// The power lock taken here is released by whichever ending branch closes the
				// call.
				ZangiMainApplication.acquirePowerLock();
				// Uses the same notification id as the incoming branch; the in-call notification
				// later uses a different id, 19833898.
				startOnForegroundService(context,
						19833892,
						((ZangiEngine) ZangiEngine.getInstance2())
								.createCallNotification(
										R.drawable.call_notification_icon,
										context.getString(R.string.string_call_outgoing)));
				
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent OUTGOING broadcastUIEvent Session iD = "+session.getId());
				// The UI event carries the session type so the screen can tell audio from video
				// calls.
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
						ZangiUIEventType.OUTGOING, session.getRemoteParty(), args
								.getExtraInfo(), session.getSessionType()));
			}
			break;
		case INCOMING:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMING Session iD = "+session.getId());
			if (MediaType.isAudioOrVideo(mediaType)) {
				Logger.debug(TAG, "Native Incoming !!!!!!!!!!"+session);
				
				if(session == null){
					return;
				}
				// Stores the session id in the shared activity arguments so the call screen can
				// find the session when it opens.
				MainZangiActivity.getArguments().putString("com.zalrebex.zangj.AV_SESSION_ID",
						args.getSessionId());

				// The foreground notification is shown before the ringtone starts, so the service
				// is in the foreground while the device rings.
				startOnForegroundService(context, 19833892,
						((ZangiEngine) ZangiEngine.getInstance2()).createCallNotification(
								R.drawable.call_notification_icon,
								context.getString(R.string.string_call_incoming)));
				// Resets the shared call-screen state to 0 for the new incoming call before the UI
				// is told about it.
				MainZangiActivity.getArguments().putInt(FeatureFlags.CALL_SCREEN_STATE, 0);
				((ZangiEngine) ZangiEngine.getInstance2()).getNotificationManager().clearNotifications();

				// Audio is rerouted for incoming use only after all sounds stop; setRingtone must
				// come before playRingtone so the right sound is played.
				ZangiEngine.getInstance2().getMediaPlayerService().stopAllSounds();
				ZangiEngine.getInstance2().getMediaPlayerService().prepareIncomingAudio();

				ZangiEngine.getInstance2().getMediaPlayerService().setRingtone(R.raw.rington);
				ZangiEngine.getInstance2().getMediaPlayerService().playRingtone();
				ZangiMainApplication.acquirePowerLock();

				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
						ZangiUIEventType.INCOMING, session.getRemoteParty(), args
								.getExtraInfo(), session.getSessionType()));

				break;
			}

			break;
		
		// The media-type check here has an empty body, so ringing always just forwards the RINGING
		// UI event for any media.
		case RINGING:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RINGING Session iD = "+session.getId());
			Logger.debug(TAG, "!!!!!Ringing start " + System.currentTimeMillis());
			if (MediaType.isAudioOrVideo(mediaType)) {
				
			}
			
			Logger.debug(TAG, "!!!!!Ringing stop" + System.currentTimeMillis());
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.RINGING, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		// As with RINGING, INFO is forwarded to the UI unchanged whatever the media type.
		case INFO:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INFO Session iD = "+session.getId());
			if (MediaType.isAudioOrVideo(mediaType)) {
				
			}
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.INFO, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		
		case CONNECTED:
			
			// Only the tone for the call's own direction is stopped: the ringtone for incoming
			// calls and the ringback for outgoing ones.
			if(session.isIncoming()){
				ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();

			} else {
				ZangiEngine.getInstance2().getRingbackToneService().stop();

			}
				
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.CONNECTED, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			
			// falls through to switch the foreground notification to the in-call one
		case EARLY_MEDIA:
			if (MediaType.isAudioOrVideo(mediaType)) {
				// Stopping first is needed because startOnForegroundService is a no-op while
				// onForegroundMode is true; without it the ringing notification would stay instead
				// of the in-call one.
				stopOnForegroundService(context);
				startOnForegroundService(
						context,
						19833898,
						((ZangiEngine) ZangiEngine.getInstance2()).createInCallNotification(
								R.drawable.call_notification_icon,
								context.getString(R.string.string_incall)));
			}
			break;
		
		// AUDIO, RESULT_CALL and VIDEO_ON only relay the event to the UI with no local side
		// effects.
		case AUDIO:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent AUDIO Session iD = "+session.getId());
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.AUDIO, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		case RESULT_CALL:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent RESULT_CALL Session iD = "+session.getId());
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.RESULT_CALL, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		case CLOSE_CALL_RESULT:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_CALL_RESULT Session iD = "+session.getId());
			// Ending sequence used by most closing branches: release the session, silence ring and
			// ringback tones, play the drop sound, stop hold music, release audio, drop the power
			// lock, then leave the foreground before telling the UI.
			AVSession.releaseSession(session);
			
			ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();
			
			ZangiEngine.getInstance2().getRingbackToneService().stop();
			
			
			ZangiEngine.getInstance2().getMediaPlayerService().setCallEndSound(R.raw.call_drop);
			ZangiEngine.getInstance2().getMediaPlayerService().playCallEndSound();
			
			ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
			// Audio is released after playCallEndSound is started, so the end sound is started
			// before the call audio is released.
			ZangiEngine.getInstance2().getMediaPlayerService().releaseAudio();
					 
			ZangiMainApplication.releasePowerLock();

			stopOnForegroundService(context);

			if (session == null) {
				break;
			}
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.CLOSE_CALL_RESULT, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		case CLOSE_ANSWERING:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent CLOSE_ANSWERING Session iD = "+session.getId());
			AVSession.releaseSession(session);
			ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();
			ZangiEngine.getInstance2().getRingbackToneService().stop();
			ZangiEngine.getInstance2().getMediaPlayerService().setCallEndSound(R.raw.call_drop);
			ZangiEngine.getInstance2().getMediaPlayerService().playCallEndSound();
			ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
			ZangiEngine.getInstance2().getMediaPlayerService().releaseAudio();
			
			ZangiMainApplication.releasePowerLock();

			stopOnForegroundService(context);

			if (session != null) {

				// The session direction picks which of the two CLOSE_ANSWERING UI types is sent,
				// letting the screen show an outgoing or an incoming close.
				if (session.isOutgoingCall()) {
					broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
							ZangiUIEventType.CLOSE_ANSWERING_OUTGOING, session
									.getRemoteParty(), args.getExtraInfo(), session
									.getSessionType()));
				} else {
					broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
							ZangiUIEventType.CLOSE_ANSWERING_INCOMING, session
									.getRemoteParty(), args.getExtraInfo(), session
									.getSessionType()));
				}

			}
			break;
		
		// The busy tone is only played for audio or video media, but the lock, foreground state
		// and UI event are handled for every media type.
		case BUSY:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent BUSY Session iD = "+session.getId());
			AVSession.releaseSession(session);
			
			
			if (MediaType.isAudioOrVideo(mediaType)) {
				ZangiEngine.getInstance2().getRingbackToneService().stop();

				ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();

				
				ZangiEngine.getInstance2().getMediaPlayerService().playBusyTone();
			}
			
			ZangiMainApplication.releasePowerLock();

			stopOnForegroundService(context);

			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.BUSY, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		// TERMWAIT and TERMINATED share cleanup; unlike the other ending branches it plays the
		// hang_up sound instead of call_drop.
		case TERMWAIT: case TERMINATED:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent TERMINATED Session iD = "+session.getId());
			AVSession.releaseSession(session);
			
			ZangiEngine.getInstance2().getMediaPlayerService().stopAllSounds();
			
			ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();
			ZangiEngine.getInstance2().getRingbackToneService().stop();
			
			ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
			// A silent session ends without any end sound, though audio is still released.
			if (session != null && !session.isSilent()) {
				ZangiEngine.getInstance2().getMediaPlayerService().setCallEndSound(R.raw.hang_up);
				ZangiEngine.getInstance2().getMediaPlayerService().playCallEndSound();
			}
			ZangiEngine.getInstance2().getMediaPlayerService().releaseAudio();
			ZangiMainApplication.releasePowerLock();

			stopOnForegroundService(context);

			// A missed call is counted for the badges and notified with its caller.
			if (session.isMissed()) {
				// The stored counter is read, incremented and saved back, e.g. a stored 2 becomes
				// 3; the third argument to putInt is true.
				int missedCalls = ZangiEngine.getInstance2().getConfigurationService().getInt(FeatureFlags.MISSED_CALLS_TITLE, 0) + 1;
				ZangiEngine.getInstance2().getConfigurationService().putInt(FeatureFlags.MISSED_CALLS_TITLE, missedCalls, true);
				// Sends the caller's number to the missed-call notification receiver, and the
				// second broadcast asks the recents screen to refresh its badge.
				context.sendBroadcast(new Intent(FeatureFlags.MISSED_PUSH_NOTIFY_ACTION).putExtra(FeatureFlags.MISSED_CALL_NUMBER, session.getRemoteNumber()));
				context.sendBroadcast(new Intent("com.zalrebex.zangj.ScreenRecent.badge"));
			}
			
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.TERMINATED, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
			
		// Same cleanup as termination but with the call_drop sound; the silent check still
		// applies.
		case INCOMPLETEADDRESS:
			
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent INCOMPLETEADDRESS Session iD = "+session.getId());
			
			AVSession.releaseSession(session);
			ZangiEngine.getInstance2().getMediaPlayerService().stopAllSounds();
			ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();
			ZangiEngine.getInstance2().getRingbackToneService().stop();
			ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
			
			if (session != null && !session.isSilent()) {
				ZangiEngine.getInstance2().getMediaPlayerService().setCallEndSound(R.raw.call_drop);
				ZangiEngine.getInstance2().getMediaPlayerService().playCallEndSound();
			}
			ZangiEngine.getInstance2().getMediaPlayerService().releaseAudio();
			ZangiMainApplication.releasePowerLock();

			stopOnForegroundService(context);
			
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.INCOMPLETEADDRESS, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
			
		// The AV engine is stopped first, before the session is released and the sounds are
		// handled.
		case NOCREDIT:
			((ZangiEngine)ZangiEngine.getInstance2()).stopAVEngine();

			
			ZangiEngine.getInstance2().getRingbackToneService().stop();
			AVSession.releaseSession(session);

		
			
			ZangiEngine.getInstance2().getMediaPlayerService().setCallEndSound(R.raw.call_drop);
			ZangiEngine.getInstance2().getMediaPlayerService().playCallEndSound();
			ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
			ZangiEngine.getInstance2().getMediaPlayerService().releaseAudio();
			
			ZangiMainApplication.releasePowerLock();

			stopOnForegroundService(context);

			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.NOCREDIT, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		// Cleanup runs only for audio or video media, yet the UI event is always sent.
		case REQUEST_TIME_OUT:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REQUEST_TIME_OUT Session iD = "+session.getId());
			if (MediaType.isAudioOrVideo(mediaType)) {
				AVSession.releaseSession(session);
				
				
			
				ZangiEngine.getInstance2().getRingbackToneService().stop();
				ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();

				ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
				
				
				ZangiEngine.getInstance2().getMediaPlayerService().setCallEndSound(R.raw.call_drop);
				ZangiEngine.getInstance2().getMediaPlayerService().playCallEndSound();
				
				ZangiEngine.getInstance2().getMediaPlayerService().releaseAudio();
				// Clears the keyguard-dismiss window flag only when a current activity exists, so
				// the lock screen can return after the failed call.
				if(ZangiEngine.getInstance2().getCurrentActivity()!=null)
				ZangiEngine.getInstance2().getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				ZangiMainApplication.releasePowerLock();

				stopOnForegroundService(context);

				
			}
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.REQUEST_TIME_OUT, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		// NO_AUDIO always runs the full ending sequence whatever the media type, unlike the
		// timeout and not-found branches.
		case NO_AUDIO:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NO_AUDIO Session iD = "+session.getId());
			AVSession.releaseSession(session);
			ZangiEngine.getInstance2().getMediaPlayerService().stopAllSounds();
			ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();
			ZangiEngine.getInstance2().getRingbackToneService().stop();
			
			
			ZangiEngine.getInstance2().getMediaPlayerService().setCallEndSound(R.raw.call_drop);
			ZangiEngine.getInstance2().getMediaPlayerService().playCallEndSound();
			ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
			ZangiEngine.getInstance2().getMediaPlayerService().releaseAudio();
			
			ZangiMainApplication.releasePowerLock();

			stopOnForegroundService(context);

			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.NO_AUDIO, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		// Same pattern as REQUEST_TIME_OUT: cleanup and the keyguard flag only for audio or video,
		// UI event always.
		case NOT_FOUND:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent NOT_FOUND Session iD = "+session.getId());
			if (MediaType.isAudioOrVideo(mediaType)) {
				AVSession.releaseSession(session);
				
				
			
				ZangiEngine.getInstance2().getRingbackToneService().stop();
				ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();

				ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
				
				ZangiEngine.getInstance2().getMediaPlayerService().setCallEndSound(R.raw.call_drop);
				ZangiEngine.getInstance2().getMediaPlayerService().playCallEndSound();
				ZangiEngine.getInstance2().getMediaPlayerService().releaseAudio();
				if(ZangiEngine.getInstance2().getCurrentActivity()!=null)
				ZangiEngine.getInstance2().getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);;
				ZangiMainApplication.releasePowerLock();

				stopOnForegroundService(context);

				
			}
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.NOT_FOUND, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		// Same pattern as NOT_FOUND, with the UNAVAILABLE UI type.
		case UNAVAILABLE:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent UNAVAILABLE Session iD = "+session.getId());
			if (MediaType.isAudioOrVideo(mediaType)) {
				AVSession.releaseSession(session);
				ZangiEngine.getInstance2().getRingbackToneService().stop();
				ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();
				ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
				ZangiEngine.getInstance2().getMediaPlayerService().setCallEndSound(R.raw.call_drop);
				ZangiEngine.getInstance2().getMediaPlayerService().playCallEndSound();
				ZangiEngine.getInstance2().getMediaPlayerService().releaseAudio();
				if(ZangiEngine.getInstance2().getCurrentActivity()!=null)
				ZangiEngine.getInstance2().getCurrentActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
				ZangiMainApplication.releasePowerLock();

				stopOnForegroundService(context);
			}
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.UNAVAILABLE, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;
		// FAILED always runs the full ending sequence with the call_drop sound before the UI
		// event.
		case FAILED:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent FAILED Session iD = "+session.getId());
			AVSession.releaseSession(session);
			ZangiEngine.getInstance2().getMediaPlayerService().stopAllSounds();
			ZangiEngine.getInstance2().getMediaPlayerService().stopRingtone();
			
			ZangiEngine.getInstance2().getRingbackToneService().stop();
			
			ZangiEngine.getInstance2().getMediaPlayerService().setCallEndSound(R.raw.call_drop);
			ZangiEngine.getInstance2().getMediaPlayerService().playCallEndSound();
			ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
			ZangiEngine.getInstance2().getMediaPlayerService().releaseAudio();
			
			ZangiMainApplication.releasePowerLock();

			stopOnForegroundService(context);

			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.FAILED, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;

		// The session is looked up again by id; a poor-connection warning is not shown while the
		// user has the call on hold locally.
		case POOR_CONNECTION:
			
			 AVSession poorConnSession = AVSession.getSession(args.getSessionId());
			 if(!poorConnSession.isLocalHeld()){
				 broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
						
							ZangiUIEventType.POOR_CONNECTION, session.getRemoteParty(), args
									.getExtraInfo(), session.getSessionType()));
			 }
				
			break;
		// Hold music plays only when the user has not put the call on hold too, so the local user
		// hears it only when just the remote side holds.
		case REMOTE_HOLD:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_HOLD Session iD = "+session.getId());
			if (!session.isLocalHeld()) {
				ZangiEngine.getInstance2().getMediaPlayerService().setHoldSound(R.raw.hold);
				ZangiEngine.getInstance2().getMediaPlayerService().playHoldSound();
			}
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.REMOTE_HOLD, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;

		case REMOTE_RESUME:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent REMOTE_RESUME Session iD = "+session.getId());
			// The remote side has resumed, so any hold music started by REMOTE_HOLD is stopped.
			ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.REMOTE_RESUME, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;

		case LOCAL_HOLD_OK:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_HOLD_OK Session iD = "+session.getId());
			// Once the local hold is confirmed, hold music is stopped whether the remote side
			// holds or not.
			ZangiEngine.getInstance2().getMediaPlayerService().stopHoldSound();
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.LOCAL_HOLD_OK, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;

		case LOCAL_RESUME_OK:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent LOCAL_RESUME_OK Session iD = "+session.getId());
			// After a local resume the hold music comes back if the remote side still holds,
			// mirroring the REMOTE_HOLD rule.
			if (session.isRemoteHeld()) {
				ZangiEngine.getInstance2().getMediaPlayerService().setHoldSound(R.raw.hold);
				ZangiEngine.getInstance2().getMediaPlayerService().playHoldSound();
			}
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
					ZangiUIEventType.LOCAL_RESUME_OK, session.getRemoteParty(), args
							.getExtraInfo(), session.getSessionType()));
			break;

		// The media-update UI event is suppressed while the call is on local hold, using a fresh
		// lookup of the same session id.
		case MEDIA_UPDATED:
			AVSession media_session = AVSession.getSession(args.getSessionId());
			Logger.debug(TAG, "MEDIA_UPDATED !!!!!!!!!!"+media_session);
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED Session iD = "+session.getId());
			if (!media_session.isLocalHeld()) {
				Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent MEDIA_UPDATED NOT LOCAL HELD Session iD = "+session.getId());
				broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
						ZangiUIEventType.MEDIA_UPDATED, session.getRemoteParty(), args
								.getExtraInfo(), session.getSessionType()));
			}
			break;
			
		case VIDEO_ON:
			Logger.debug(TAG, "PING-PONG OnRtmpEvent handleInviteEvent VIDEO_ON = " + args.getExtraInfo());
			broadcastUIEvent(new ZangiUIEventArgs(args.getSessionId(),
				ZangiUIEventType.VIDEO_ON, session.getRemoteParty(), args
						.getExtraInfo(), session.getSessionType()));
		break;
			
		default:
			break;
		}
	}

	/**
	 * Only the first call after a stop has effect; later calls while in the foreground ignore
	 * their id and notification, so changing the notification needs a stop first.
	 */
	public void startOnForegroundService(Context context, int notificationID, Notification notification) {
		if (!onForegroundMode) {
			Logger.debug(TAG, "startOnForegroundService OK");
			onForegroundMode = true;
			mNativeServiceInstance.startForeground(notificationID, notification);
		}
	}

	/**
	 * stopForeground(true) also removes the foreground notification; calls while not in the
	 * foreground do nothing.
	 */
	public void stopOnForegroundService(Context context) {
		if (onForegroundMode) {
			Logger.debug(TAG, "stopOnForegroundService OK");
			onForegroundMode = false;
			mNativeServiceInstance.stopForeground(true);
		}
	}
	
	/**
	 * Sent as a sticky broadcast on the application context, so a call screen that registers after
	 * the event still receives the latest UI event.
	 */
	private void broadcastUIEvent(ZangiUIEventArgs args) {

		Intent intent = new Intent("com.zalrebex.zangj.ACTION_UI_EVENT");
		intent.putExtra(ZangiUIEventArgs.EXTRA_UI_EVENT_ARGS, args);
		ZangiApplication.getContext().sendStickyBroadcast(intent);
	}
}
