/*
 * Hosts the screens of one call and swaps them as call events arrive. A broadcast receiver takes
 * UI event args, keeps only those whose session id matches the id stored in MainZangiActivity's
 * shared arguments, and for each event type may place a new fragment in main_layout_general. That
 * fragment becomes the current UIProcessor and the args are then passed to it. SafeTimer and
 * TimerTask pairs, shared between the receivers and the call methods, time the phases of a call:
 * the registration checks before a call is sent, the call-result and audio timeouts, and delayed
 * closes. Every delayed close ends in closeCall, which cancels every timer, ends the session and
 * finishes the activity.
 */
package com.zalrebex.zangj.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.calls.CallUtils;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.contacts.SafeTimer;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangj.core.events.ZangiUIEventArgs;
import com.zalrebex.zangj.core.events.ZangiUIEventType;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangj.core.wrapper.StatisticsListener;
import com.zalrebex.zangj.core.wrapper.ZangiWrapper;
import com.zalrebex.zangj.screens.phone.CallAnsweringScreen;
import com.zalrebex.zangj.screens.phone.CallFailedScreen;
import com.zalrebex.zangj.screens.phone.InCallScreen;
import com.zalrebex.zangj.screens.phone.IncomingCallScreen;
import com.zalrebex.zangj.screens.phone.OutgoingCallScreen;
import com.zalrebex.zangj.screens.phone.processors.InCallProcessor;
import com.zalrebex.zangj.screens.phone.processors.KeyEventProcessor;
import com.zalrebex.zangj.screens.phone.processors.UIProcessor;
import com.zalrebex.zangj.screens.phone.processors.VideoCallProcessor;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangj.screens.sms.ConversationFragment;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

/**
 * Activity that shows the incoming, outgoing, in-call, video and result screens of a call. It also
 * acts as the InCallProcessor, KeyEventProcessor and VideoCallProcessor that those screens call
 * back into.
 */
@SuppressWarnings("ALL")
public class CallingFragmentActivity extends AppModeNotifierActivity implements StatisticsListener, ChatScreenHost, InCallProcessor, KeyEventProcessor, VideoCallProcessor {
    /**
     * Static so the static nested UiEventReceiver can log with the same tag.
     */
    private static String TAG = CallingFragmentActivity.class.getCanonicalName();
    /**
     * Static, so it outlives any one activity instance. processVideoCall and the video branch of
     * processInCall set it to true. onDestroy and closeActivity reset it to false.
     */
    public static boolean chatScreenButtonsState = false;

    private static final long REGISTRATION_WAITING_TIMEOUT = 12 * 1000;
    /**
     * Delay in ms before closeCall after the registration is reported lost (25 000 ms). A
     * REGISTRATION_OK broadcast within that window cancels it.
     */
    public static final int SUICIDE_NOT_CONNECTED_TIME = 25 * 1000;
    /**
     * Delay in ms before closeCall after NO_AUDIO, TERMINATED, TERMWAIT, or a REQUEST_TIME_OUT
     * whose session UI reports a terminal timeout.
     */
    public static final int SUICIDE_TIME = 100;
    /**
     * Longer close delay of 500 ms, used only for CLOSE_CALL_RESULT.
     */
    public static final int SUICIDE_LONG_TIME = 500;
    /**
     * Added to AUDIO_WAITING_MESSAGE_TIMEOUT when CONNECTED arms the audio timer. With these
     * values the no-audio check runs 1500 + 12000 = 13 500 ms after CONNECTED unless an AUDIO
     * event cancels it first.
     */
    public static final long AUDIO_WAITING_TIMEOUT = 12 * 1000;
    public static final long AUDIO_WAITING_MESSAGE_TIMEOUT = 1500L;
    /**
     * First stage of the call-result wait, armed by sendCall. After 7000 ms with no RESULT_CALL or
     * BUSY, the connection is reported lost and a second 5000 ms stage starts. onCallResultTimeout
     * therefore runs about 12 000 ms after the call was sent.
     */
    public static final long CALL_RESULT_WAITING_TIMEOUT = 7 * 1000;
    public static final long CALL_RESULT_MESSAGE_WAITING_TIMEOUT = 5 * 1000;

    /**
     * Values stored under CALL_SCREEN_ACTION in the shared arguments and read by
     * prepareNewCallState. A missing key reads as 0, which is STATE_INCOMING and builds no screen
     * there.
     */
    public static final int STATE_INCOMING = 0;
    public static final int STATE_OUTGOING = 1;
    public static final int STATE_INCALL = 2;
    public static final int STATE_VIDEOCALL = 3;

    /**
     * Returns null when no activity has been set, after onDestroy clears it, or once the referent
     * has been collected.
     */
    public static synchronized CallingFragmentActivity getInstance() {
        return thisWeak.get();
    }

    /**
     * Wraps the activity in a new WeakReference, so this static field never keeps a finished
     * activity alive. Passing null clears it.
     */
    public static synchronized void setInstance(CallingFragmentActivity instance) {
        thisWeak = new WeakReference<CallingFragmentActivity>(instance);
    }

    private static WeakReference<CallingFragmentActivity> thisWeak = new WeakReference<CallingFragmentActivity>(null);
    /**
     * Receiver for UI events of the current call. It is static and keeps only a weak reference to
     * the activity. Once the activity has been collected, incoming events are dropped. It runs on
     * the main thread, so it does fragment transactions directly.
     */
    private static final class UiEventReceiver extends BroadcastReceiver {

        private final WeakReference<CallingFragmentActivity> activityRef;

        public UiEventReceiver(CallingFragmentActivity activity) {
            this.activityRef = new WeakReference<CallingFragmentActivity>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive");
            CallingFragmentActivity cA = this.activityRef.get();
            if (cA == null) return;

            if ("com.zalrebex.zangj.ACTION_UI_EVENT".equals(intent.getAction())) {
                ZangiUIEventArgs args = intent.getParcelableExtra(ZangiUIEventArgs.EXTRA_UI_ARGS);
                Logger.warn(TAG, "event args");

                // Events without args, without a session id or without a session UI are logged and
                // ignored.
                if (args == null) {
                    Logger.warn(TAG, "Invalid event args");
                    return;
                }

                String sessionId = args.getSessionId();

                if (sessionId == null) {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);
                    return;
                }

                ZangiAVSessionUI sessionUI = args.getSessionUI();

                if (sessionUI == null) {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive sessionUI is null");
                    return;
                }

                // Stored before the session id check below. An event for a different session
                // therefore still replaces mAVSessionUI, which terminateSession later uses to find
                // the session to end.
                cA.setAVSessionUI(sessionUI);

                Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive sessionId=" + sessionId);
                // The current session id comes from the static shared arguments, not from this
                // activity's intent. Events whose id differs only reach the log in the else
                // branch.
                String currentSessionId = MainZangiActivity.getArguments().getString("com.zalrebex.zangj.AV_SESSION_ID");
                Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive currentSessionId=" + currentSessionId);

                if (currentSessionId != null && currentSessionId.equals(sessionId)) {

                    Logger.debug(TAG, "EventType = " + args.getEventType());
                    switch (args.getEventType()) {

                        // Each screen-swapping case sets currentUIProccessor and currentFragment
                        // before committing. It then calls executePendingTransactions so the
                        // fragment is attached before processInviteEvent runs at the end of
                        // onReceive. commitAllowingStateLoss lets the swap go through even after
                        // the activity state has been saved.
                        case INCOMING:
                            try {
                                Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive INCOMING");

                                com.zalrebex.zangj.screens.phone.IncomingCallScreen incomingFragment = new com.zalrebex.zangj.screens.phone.IncomingCallScreen();
                                // The processor is assigned before the commit. If the transaction
                                // throws IllegalStateException, the exception is only logged, and
                                // the new fragment still receives the INCOMING args below.
                                cA.currentUIProccessor = incomingFragment;
                                cA.currentFragment = incomingFragment;
                                cA.getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.main_layout_general, incomingFragment)
                                        .commitAllowingStateLoss();
                                cA.getSupportFragmentManager().executePendingTransactions();
                                // Clears the call-block flag that closeActivity also clears, then
                                // loads the caller's profile in the background if the number is
                                // not a contact.
                                CallUtils.setCallsBlocked(false);
                                getUserProfileIfnotContact(sessionUI.getRemoteNumber());
                            } catch (IllegalStateException ise) {
                                Logger.warn(TAG, ise.getMessage());
                            }
                            break;

                        case INCOMPLETEADDRESS:
                            CallFailedScreen errorFragment = new CallFailedScreen();
                            errorFragment.setSessionUI(sessionUI);
                            cA.currentUIProccessor = errorFragment;
                            cA.currentFragment = errorFragment;
                            cA.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.main_layout_general, errorFragment)
                                    .commitAllowingStateLoss();
                            cA.getSupportFragmentManager().executePendingTransactions();
                            break;

                        // A busy result also stops both call-result stages. This keeps the 7 s and
                        // 5 s timers from later reporting a lost connection or calling
                        // onCallResultTimeout for a call that already has its answer.
                        case BUSY:
                            Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive BUSY sessionId=" + sessionId);
                            CallFailedScreen busyFragment = new CallFailedScreen();
                            busyFragment.setSessionUI(sessionUI);
                            cA.currentUIProccessor = busyFragment;
                            cA.currentFragment = busyFragment;
                            cA.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.main_layout_general, busyFragment)
                                    .commitAllowingStateLoss();
                            cA.getSupportFragmentManager().executePendingTransactions();
                            // Each timer is cancelled and purged, and its task is cancelled too.
                            // The fields are nulled so a running call-result task sees a null
                            // timer and does not arm the message stage.
                            if (cA.callResultTimer != null) {
                                cA.callResultTimer.cancel();
                                cA.callResultTimer.purge();
                                cA.callResultTimer = null;
                                cA.callResultTimerTask.cancel();
                                cA.callResultTimerTask = null;
                            }
                            if (cA.callResultMessageTimer != null) {
                                cA.callResultMessageTimer.cancel();
                                cA.callResultMessageTimer.purge();
                                cA.callResultMessageTimer = null;
                                cA.callResultMessageTimerTask.cancel();
                                cA.callResultMessageTimerTask = null;
                            }
                            break;

                        // Ends the call 100 ms later through the suicide task. The delay lets this
                        // event's processInviteEvent call below run before closeCall.
                        case NO_AUDIO:
                            Logger.debug(TAG, "!!!!!Terminated call");
                            cA.mTimerTaskSuicide = cA.getTimerTaskSuicide();
                            cA.mTimerSuicide = new SafeTimer("outgoing call suicide timer");
                            cA.mTimerSuicide.schedule(cA.mTimerTaskSuicide, SUICIDE_TIME);
                            com.b.a.m.a("Call NO_AUDIO", com.b.a.o.Info);
                            break;

                        // Same delayed close as NO_AUDIO but with SUICIDE_LONG_TIME, 500 ms.
                        case CLOSE_CALL_RESULT:
                            Logger.debug(TAG, "!!!!!Terminated call");
                            cA.mTimerTaskSuicide = cA.getTimerTaskSuicide();
                            cA.mTimerSuicide = new SafeTimer("outgoing call suicide timer");
                            cA.mTimerSuicide.schedule(cA.mTimerTaskSuicide, SUICIDE_LONG_TIME);
                            break;

                        case REQUEST_TIME_OUT:
                            // The break sits inside the if, so a terminal timeout only schedules
                            // the close. A non-terminal one runs the UNAVAILABLE code and shows
                            // the unreachable screen.
                            if (sessionUI.isTimeoutTerminal()) {
                                cA.mTimerTaskSuicide = cA.getTimerTaskSuicide();
                                cA.mTimerSuicide = new SafeTimer("outgoing call suicide timer");
                                cA.mTimerSuicide.schedule(cA.mTimerTaskSuicide, SUICIDE_TIME);
                                break;
                            }
                            // otherwise handled like UNAVAILABLE
                        case UNAVAILABLE:
                            // Shown without an event type. NOT_FOUND uses the same screen class
                            // but also passes its event type through setEventType.
                            com.zalrebex.zangj.screens.phone.CallUnreachableScreen errorResult = new com.zalrebex.zangj.screens.phone.CallUnreachableScreen();
                            errorResult.setSessionUI(sessionUI);
                            cA.currentUIProccessor = errorResult;
                            cA.currentFragment = errorResult;
                            cA.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.main_layout_general, errorResult)
                                    .commitAllowingStateLoss();
                            cA.getSupportFragmentManager().executePendingTransactions();
                            com.b.a.m.a("Call UNAVAILABLE", com.b.a.o.Info);
                            break;
                        case NOT_FOUND:
                            com.zalrebex.zangj.screens.phone.CallUnreachableScreen notFoundResult = new com.zalrebex.zangj.screens.phone.CallUnreachableScreen();
                            Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive NOT_FOUND");
                            notFoundResult.setSessionUI(sessionUI);
                            notFoundResult.setEventType(ZangiUIEventType.NOT_FOUND);
                            cA.currentUIProccessor = notFoundResult;
                            cA.currentFragment = notFoundResult;
                            cA.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.main_layout_general, notFoundResult)
                                    .commitAllowingStateLoss();
                            cA.getSupportFragmentManager().executePendingTransactions();
                            break;
                        case FAILED:
                            // The failed screen is shown only when the session UI asks for it.
                            // Otherwise currentUIProccessor stays as it was, and the earlier
                            // screen receives the FAILED args.
                            if (sessionUI.isFailedScreenNeeded()) {
                                CallFailedScreen failedFragment = new CallFailedScreen();
                                failedFragment.setSessionUI(sessionUI);
                                cA.currentUIProccessor = failedFragment;
                                cA.currentFragment = failedFragment;
                                cA.getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.main_layout_general, failedFragment)
                                        .commitAllowingStateLoss();
                                cA.getSupportFragmentManager().executePendingTransactions();
                            }
                            com.b.a.m.a("Call FAILED", com.b.a.o.Info);
                            break;
                        case TERMINATED:
                        case TERMWAIT:
                            Logger.debug(TAG, "!!!!!Terminated call");
                            // The previous suicide timer is cancelled before the field is
                            // replaced. For example, a 500 ms close armed by CLOSE_CALL_RESULT
                            // gives way to the 100 ms close armed here.
                            if (cA.mTimerSuicide != null) {
                                cA.mTimerSuicide.cancel();
                            }
                            cA.mTimerTaskSuicide = cA.getTimerTaskSuicide();
                            cA.mTimerSuicide = new SafeTimer("outgoing call suicide timer");
                            cA.mTimerSuicide.schedule(cA.mTimerTaskSuicide, SUICIDE_TIME);
                            break;
                        case CONNECTED:

                            // The no-audio check is armed only when audio has not started yet. It
                            // fires 13 500 ms later and calls onNoAudio if the session still has
                            // received no audio.
                            if (!sessionUI.isAudioStarted()) {
                                cA.audioTimer = new SafeTimer("Audio Timer");
                                cA.audioTimerTask = cA.getAudioTimerTask();
                                cA.audioTimer.schedule(cA.audioTimerTask, AUDIO_WAITING_MESSAGE_TIMEOUT + AUDIO_WAITING_TIMEOUT);
                            }
                            // processInCall only posts the swap to inCallHandler, which runs after
                            // this onReceive returns. The processInviteEvent call below therefore
                            // still reaches the previous screen with the CONNECTED args. Passing
                            // false leaves the speaker as it is.
                            cA.processInCall(false);
                            break;
                        // Both CLOSE_ANSWERING cases show a CallAnsweringScreen built from the
                        // session UI; they differ only in the log line.
                        case CLOSE_ANSWERING_INCOMING:
                            Logger.debug(TAG, "!!!!!Terminated call");
                            CallAnsweringScreen incomingResult = new CallAnsweringScreen();
                            incomingResult.setSessionUI(sessionUI);
                            cA.currentUIProccessor = incomingResult;
                            cA.currentFragment = incomingResult;
                            cA.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.main_layout_general, incomingResult)
                                    .commitAllowingStateLoss();
                            cA.getSupportFragmentManager().executePendingTransactions();
                            break;
                        case CLOSE_ANSWERING_OUTGOING:
                            CallAnsweringScreen outgoingResult = new CallAnsweringScreen();
                            outgoingResult.setSessionUI(sessionUI);
                            cA.currentUIProccessor = outgoingResult;
                            cA.currentFragment = outgoingResult;
                            cA.getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.main_layout_general, outgoingResult)
                                    .commitAllowingStateLoss();
                            cA.getSupportFragmentManager().executePendingTransactions();
                            break;
                        case RESULT_CALL:
                            Logger.debug(TAG, "RESULT_CALL");
                            // Holds the activity lock, the same lock getCallResultTimerTask takes
                            // before it re-checks callResultTimer. A 7 s task already running then
                            // finds the timer null and does not start the 5 s message stage.
                            synchronized (cA) {
                                if (cA.callResultTimer != null) {
                                    cA.callResultTimer.cancel();
                                    cA.callResultTimer.purge();
                                    cA.callResultTimer = null;
                                    cA.callResultTimerTask.cancel();
                                    cA.callResultTimerTask = null;
                                }
                                if (cA.callResultMessageTimer != null) {
                                    cA.callResultMessageTimer.cancel();
                                    cA.callResultMessageTimer.purge();
                                    cA.callResultMessageTimer = null;
                                    cA.callResultMessageTimerTask.cancel();
                                    cA.callResultMessageTimerTask = null;
                                }
                            }
                            // A call result counts as proof of a working connection, so the
                            // screens are told the connection is up before the session is
                            // notified.
                            cA.connectionStatusChanged(true, true);
                            cA.mAVSession.onCallResult();
                            break;
                        case MEDIA_UPDATED:
                            // Both video events are ignored when video calls are disabled. The
                            // phrase is passed on as it is: processVideoCall treats "true", in any
                            // case, as entering video, and any other phrase as leaving it.
                            if (FeatureFlags.VIDEO_CALL_ENABLED) {
                                Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED ");
                                String str = args.getPhrase();
                                Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive MEDIA_UPDATED phrase = " + str);
                                cA.processVideoCall(str);
                            }
                            break;
                        case POOR_CONNECTION:
                            if (FeatureFlags.VIDEO_CALL_ENABLED) {
                                String str = args.getPhrase();
                                cA.processVideoCallConnection(str);
                                Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive POOR_CONNECTION phrase = " + str);
                            }
                            break;
                        case AUDIO:
                            // Takes the same lock as closeCall when it clears the audio pair. Once
                            // AUDIO arrives, the 13 500 ms check can no longer call onNoAudio.
                            synchronized (cA) {
                                if (cA.audioTimer != null) {
                                    cA.audioTimer.cancel();
                                    cA.audioTimer.purge();
                                    cA.audioTimer = null;
                                    cA.audioTimerTask.cancel();
                                    cA.audioTimerTask = null;
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Runs for every event type that matched the session. A case that swapped
                    // screens delivers the args to the new screen; every other case delivers them
                    // to the screen already shown.
                    if (cA.currentUIProccessor != null) {
                        Logger.warn(TAG, "currentInviteProcessor processInviteEvent(args) called");
                        cA.currentUIProccessor.processInviteEvent(args);
                    }
                } else {
                    Logger.debug(TAG, "PING-PONG OnRtmpEvent onReceive NOT EQUALS");
                }
            }
        }
    }

    /**
     * Runs the contact lookup on the application's executor, off the main thread. A profile is
     * loaded only when the lookup returns a non-null number for the given number.
     */
    private static void getUserProfileIfnotContact(final String where) {
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                String userNumber = ContactUtils.getNumberIfNotContact(where, ContactUtils.getCountryCode(), true);
                if (userNumber != null) {
                    ZangiEngine.getInstance().getProfileService().loadProfile(userNumber);
                }
            }
        });
    }

    boolean m_calledLooperAlready = false;
    /**
     * Screen that receives processInviteEvent. It is written from the receiver and from runnables
     * posted to the two handlers below, always on the main thread.
     */
    protected UIProcessor currentUIProccessor = null;
    protected BaseScreenFragment currentFragment = null;
    /**
     * Set only together with a VideoCallScreen. processVideoCall clears it when it returns to
     * InCallScreen, and while it is null the video phrases go nowhere.
     */
    protected VideoCallProcessor currentVideoCallProcessor = null;
    /**
     * Built with the no-arg constructor during activity construction, so both handlers post to the
     * main looper. Fragment swaps posted through them run on the UI thread after the current
     * callback returns.
     */
    private Handler inCallHandler = new Handler();
    private Handler videoCallHandler = new Handler();
    /**
     * Read from the engine in onCreate. closeActivity uses it to send the task to the back unless
     * a chat was opened.
     */
    private boolean mStartedFromBackground;
    /**
     * Timer for the event-driven delayed closes. Each new close replaces it, and the TERMINATED
     * case cancels the previous one first.
     */
    private SafeTimer mTimerSuicide;
    private TimerTask mTimerTaskSuicide = null;
    /**
     * Timer for the 25 s close after registration loss. The signalling receiver uses a null
     * mTimerTaskSuicideNotCon to mean not armed, so repeated loss events do not restart the
     * countdown.
     */
    private SafeTimer mTimerSuicideNotCon = null;
    private TimerTask mTimerTaskSuicideNotCon = null;
    private BroadcastReceiver mScreenOffReceiver;
    private BroadcastReceiver mSignallingBroadcastReceiver;
    private BroadcastReceiver closeConnectingReciver;
    private UiEventReceiver uiBroadcastReceiver;
    private BroadcastReceiver profileBroadcastReceiver;
    /**
     * Session UI of the last UI event that passed the null checks. terminateSession reads it to
     * find the session and the call duration.
     */
    private ZangiAVSessionUI mAVSessionUI;
    /**
     * When true, closeActivity skips moveTaskToBack even if the call started in the background.
     */
    private boolean openChat = false;
    /**
     * First check-phase timer of a call that waited for registration. When it fires it only
     * reports the connection as lost.
     */
    private SafeTimer messageTimer;
    private TimerTask messageTimeTask = null;
    /**
     * Second check-phase timer. When it fires it calls closeFakeCall.
     */
    private SafeTimer mRegistrationTimer;
    private TimerTask mRegistrationTimerTask = null;
    /**
     * Audio, call-result and call-result-message timers, each paired with the task below it. They
     * are always cancelled and nulled together.
     */
    private SafeTimer audioTimer;
    private TimerTask audioTimerTask = null;
    private SafeTimer callResultTimer;
    private TimerTask callResultTimerTask = null;
    private SafeTimer callResultMessageTimer;
    private TimerTask callResultMessageTimerTask = null;
    /**
     * Session taken from the intent by createCallIfBundleExist. It stays null when the intent had
     * no session id or no live session for it.
     */
    private AVSession mAVSession;
    private ConversationFragment mScreenChat;
    /**
     * Written by terminateSession, or set to -1 when no session UI exists, just before
     * closeActivity reads it. closeActivity compares it with 5 * 60 * 1000.
     */
    private long callDuration = 0;
    /**
     * Flag values copied once, when the activity is constructed.
     */
    public final boolean isVideoCallEnable = FeatureFlags.VIDEO_CALL_ENABLED;
    private boolean isRateShareInvite = FeatureFlags.RATE_SHARE_INVITE_ENABLED;

    private void setAVSessionUI(ZangiAVSessionUI sessionUI) {
        mAVSessionUI = sessionUI;
    }

    private ZangiAVSessionUI getAVSessionUI() {
        return mAVSessionUI;
    }

    /**
     * Either volume key silences the ringtone. It reports the key as handled only when ringing was
     * actually stopped, so otherwise the key goes on to normal volume handling. Back is always
     * reported as handled: it goes to an open chat fragment, if any, and never leaves the call
     * screen through this path.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                return stopRingTone();
            }

            case KeyEvent.KEYCODE_VOLUME_UP:
                return stopRingTone();
            case KeyEvent.KEYCODE_BACK:
                if (getChatFragment() != null) {
                    getChatFragment().handleBackPress(true);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * setInstance runs first, so the static getInstance already returns this activity while the
     * initial screen and the call are being set up. The window flags wake the screen and show the
     * call over the lock screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_in_call, R.anim.fade_out_short);
        CallingFragmentActivity.setInstance(this);
        Logger.debug(TAG, "PING-PONG onCreate");
        ZangiWrapper.setStatisticListener(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);

        setContentView(R.layout.base_fragment_activity);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            View view = findViewById(R.id.toolbar_shadow);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        View topMenuLayout = findViewById(R.id.layout_top);
        // The shared layout's top menu is hidden on the call screens.
        topMenuLayout.setVisibility(View.GONE);

        // Read before the call is created, so it reflects whether the app was in the background
        // when this screen opened.
        mStartedFromBackground = getEngine().isBackgroundMode();
        prepareNewCallState();
        // The UI receiver is registered before createCallIfBundleExist sends the call, so the
        // events that the call triggers can reach it. It stays registered until onDestroy.
        this.uiBroadcastReceiver = new UiEventReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalrebex.zangj.ACTION_UI_EVENT");
        Logger.debug(TAG, "PING-PONG onCreate registerReceiver");
        this.registerReceiver(uiBroadcastReceiver, filter);
        createCallIfBundleExist(getIntent());

        if (mScreenOffReceiver == null) {
            mScreenOffReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug(TAG, "mScreenOffReceiver");
                    if (intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        stopRingTone();
                    }
                }
            };
        }

        if (closeConnectingReciver == null) {
            // A "close connecting" broadcast marks the connection as up and tells the current
            // screen to update.
            closeConnectingReciver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    connectionStatusChanged(true, true);
                }
            };
        }

        PermissionManager.requestPermissionWithFlag(this, 1001, true, (strings, deniedPermissions) -> {
        });

        // The screen-off receiver lives from here until onDestroy. The signalling, profile and
        // close-connecting receivers are only built here; onResume registers them and onPause
        // unregisters them. Both init methods must therefore run before the first onResume.
        registerReceiver(mScreenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        initSignallingReceiver();
        initProfileReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent is acted on only when it carries a session id that still maps to a live
        // AVSession. Otherwise it is ignored and the current screen stays.
        if (intent.getExtras() != null && intent.getExtras().getString("com.zalrebex.zangj.AV_SESSION_ID") != null && AVSession.getSession(intent.getExtras().getString("com.zalrebex.zangj.AV_SESSION_ID")) != null) {
            prepareNewCallState();
            createCallIfBundleExist(intent);
            Logger.debug(TAG, "PING-PONG onNewIntent");
        }
    }

    /**
     * Builds the first screen from CALL_SCREEN_ACTION in the shared arguments. The incoming case
     * builds nothing because its screen comes from the INCOMING UI event. The video case builds a
     * screen only when video calls are enabled; otherwise nothing is shown from here.
     */
    private void prepareNewCallState() {
        switch (MainZangiActivity.getArguments().getInt(FeatureFlags.CALL_SCREEN_ACTION, 0)) {
            case STATE_INCOMING:
                break;
            case STATE_OUTGOING:
                com.zalrebex.zangj.screens.phone.OutgoingCallScreen outgoingFragment = new com.zalrebex.zangj.screens.phone.OutgoingCallScreen();
                currentUIProccessor = outgoingFragment;
                currentFragment = outgoingFragment;
                // The outgoing screen reads its call info from the session whose id is in the
                // shared arguments, and the callee's profile is loaded if the callee is not a
                // contact.
                AVSession session = getCurrentAvSession();
                outgoingFragment.setCallInfo(session.getCallInfo());

                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingFragment)
                        .commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                getUserProfileIfnotContact(session.getCalleeNumber());
                break;
            case STATE_INCALL:
                // Fragment.instantiate creates the screen through its no-argument constructor by
                // class name.
                com.zalrebex.zangj.screens.phone.InCallScreen inCallFragment = (com.zalrebex.zangj.screens.phone.InCallScreen) Fragment.instantiate(this,
                        com.zalrebex.zangj.screens.phone.InCallScreen.class.getName());
                currentUIProccessor = inCallFragment;
                currentFragment = inCallFragment;
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.main_layout_general, inCallFragment)
                        .commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                break;
            case STATE_VIDEOCALL:
                if (isVideoCallEnable) {
                    com.zalrebex.zangj.screens.phone.VideoCallScreen videoCallFragment = (com.zalrebex.zangj.screens.phone.VideoCallScreen) Fragment.instantiate(this, com.zalrebex.zangj.screens.phone.VideoCallScreen.class.getName());
                    currentUIProccessor = videoCallFragment;
                    currentFragment = videoCallFragment;
                    currentVideoCallProcessor = videoCallFragment;
                    getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, videoCallFragment).commit();
                    getSupportFragmentManager().executePendingTransactions();
                }
                break;
            default:
                break;
        }
    }

    private void createCallIfBundleExist(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String sessionId = bundle.getString("com.zalrebex.zangj.AV_SESSION_ID");
            if (sessionId != null) {
                mAVSession = AVSession.getSession(sessionId);
                if (mAVSession != null && !mAVSession.isCallStarted()) {
                    if (ZangiEngine.getInstance().getRegistrationService().isRegistered()) {
                        sendCall(0);
                    } else {
                        mAVSession.createFakeCall();
                        if (getSignallingService().isConnected()) {
                            messageTimer = new SafeTimer("Message Timer");
                            messageTimeTask = getMessageTimerTask();
                            messageTimer.schedule(messageTimeTask, getSignallingService().getFirstCheckPhaseActualDuration());
                            Logger.debug(TAG, "CHECK_PHASE getFirstCheckPhaseActualDuration() = " + getSignallingService().getFirstCheckPhaseActualDuration());
                        } else {
                            connectionStatusChanged(false, false);
                        }
                        mRegistrationTimer = new SafeTimer("Registration timer");
                        mRegistrationTimerTask = getRegistrationTimerTask();
                        mRegistrationTimer.schedule(mRegistrationTimerTask, getSignallingService().getSecondCheckPhaseActualDuration());
                        Logger.debug(TAG, "CHECK_PHASE getSecondCheckPhaseActualDuration() = " + getSignallingService().getSecondCheckPhaseActualDuration());
                        Logger.debug(TAG, "PING-PONG FakeCallCreated");
                    }
                }
            }
        }
    }

    public boolean isStartedFromBackground() {
        return mStartedFromBackground;
    }

    /**
     * Returns true only when a ringtone was playing and has been stopped. processKeyDown passes
     * that result on as whether the key was handled.
     */
    private boolean stopRingTone() {
        if (ZangiEngine.getInstance().getSoundService().isRinging()) {
            ZangiEngine.getInstance().getSoundService().stopRinging();
            return true;
        }
        return false;
    }

    /**
     * Clears the static instance and flag, cancels every timer except the audio one, and
     * unregisters the two receivers that onCreate registered. The session is not ended here;
     * closeCall is what calls terminateSession.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CallingFragmentActivity.setInstance(null);
        Logger.debug(TAG, "PING-PONG onDestroy");
        chatScreenButtonsState = false;
        // Each task is cancelled as well as its timer, so a task that was already handed to a
        // timer thread will not run again.
        if (this.mTimerTaskSuicide != null) {
            this.mTimerTaskSuicide.cancel();
            this.mTimerTaskSuicide = null;
        }

        if (this.mTimerSuicide != null) {
            this.mTimerSuicide.cancel();
            this.mTimerSuicide.purge();
            this.mTimerSuicide = null;
        }

        if (this.mTimerTaskSuicideNotCon != null) {
            this.mTimerTaskSuicideNotCon.cancel();
            this.mTimerTaskSuicideNotCon = null;
        }

        if (this.mTimerSuicideNotCon != null) {
            this.mTimerSuicideNotCon.cancel();
            this.mTimerSuicideNotCon.purge();
            this.mTimerSuicideNotCon = null;
        }
        if (mScreenOffReceiver != null) {
            unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }
        if (uiBroadcastReceiver != null) {
            unregisterReceiver(uiBroadcastReceiver);
            uiBroadcastReceiver = null;
        }

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }

        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }
        if (callResultTimer != null) {
            callResultTimer.cancel();
            callResultTimer.purge();
            callResultTimer = null;
            callResultTimerTask.cancel();
            callResultTimerTask = null;
        }
        if (callResultMessageTimer != null) {
            callResultMessageTimer.cancel();
            callResultMessageTimer.purge();
            callResultMessageTimer = null;
            callResultMessageTimerTask.cancel();
            callResultMessageTimerTask = null;
        }

        // Only used to log how long the remaining cleanup takes.
        long destroyTime = System.currentTimeMillis();
        Logger.debug(TAG, "!!!!!On destroy time = " + destroyTime);
        ((ZangiEngine) ZangiEngine.getInstance()).cancelCallingNotifications();
        Logger.debug(TAG, "PING-PONG onDestroy sInstance=null");
        Logger.debug(TAG, "!!!!!Destroy finished = " + (System.currentTimeMillis() - destroyTime));
    }

    /**
     * For "true" while no video call is active, the swap to VideoCallScreen is posted unless that
     * screen is already current. Because the swap is only posted, the check at the next if still
     * sees the old screen. showCallScreen is then requested with STATE_VIDEOCALL stored, unless
     * the session suppresses the call screen. For any other phrase while video is active and the
     * active session is live, the screen returns to InCallScreen with the speaker turned off.
     */
    @Override
    public void processVideoCall(String s) {
        Logger.debug(TAG, "PING-PONG processVideoCall MEDIA_UPDATED");
        chatScreenButtonsState = true;
        // equalsIgnoreCase returns false for null, so a null phrase follows the leave-video
        // branch.
        if ("true".equalsIgnoreCase(s)) {
            if (!com.zalrebex.zangj.screens.phone.VideoCallScreen.isVideoCallActive) {
                if (!(currentUIProccessor instanceof com.zalrebex.zangj.screens.phone.VideoCallScreen)) {

                    videoCallHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                com.zalrebex.zangj.screens.phone.VideoCallScreen videoCallFragment = new com.zalrebex.zangj.screens.phone.VideoCallScreen();
                                currentUIProccessor = videoCallFragment;
                                currentFragment = videoCallFragment;
                                currentVideoCallProcessor = videoCallFragment;
                                getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, videoCallFragment)
                                        .commitAllowingStateLoss();
                                getSupportFragmentManager().executePendingTransactions();
                            } catch (Exception e) {
                                Logger.error(TAG, e.getMessage(), e);
                            }
                        }
                    });
                }

                if (ZangiApplication.isAppInBackground() || !(currentUIProccessor instanceof com.zalrebex.zangj.screens.phone.VideoCallScreen)) {
                    if (mAVSession == null || !mAVSession.isCallScreenSuppressed()) {
                        MainZangiActivity.getArguments().putInt(FeatureFlags.CALL_SCREEN_ACTION, STATE_VIDEOCALL);
                        Logger.debug(TAG, "PING-PONG processVideoCall showCallScreen !!!!!");
                        ((ZangiEngine) ZangiEngine.getInstance()).getScreenNavigator().showCallScreen();
                    }
                }
            }
        } else {
            if (com.zalrebex.zangj.screens.phone.VideoCallScreen.isVideoCallActive) {
                if (AVSession.getActiveSession() != null && !AVSession.getActiveSession().isTerminated()) {
                    Logger.debug(TAG, "PING-PONG processVideoCall SCREEN IN CALL !!!!!");
                    MainZangiActivity.getArguments().putInt(FeatureFlags.CALL_SCREEN_ACTION, STATE_INCALL);
                    com.zalrebex.zangj.screens.phone.InCallScreen inCallFragment = (com.zalrebex.zangj.screens.phone.InCallScreen) Fragment.instantiate(this,
                            com.zalrebex.zangj.screens.phone.InCallScreen.class.getName());
                    currentUIProccessor = inCallFragment;
                    currentFragment = inCallFragment;
                    // Cleared before the forwarding step at the end. A VideoCallScreen being
                    // replaced therefore does not receive the leave phrase.
                    currentVideoCallProcessor = null;

                    if (ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                        ZangiEngine2.getInstance().getCallService().turnSpeakerOff();
                        AVSession session = AVSession.getActiveSession();
                        if (session != null) {
                            session.setSpeakerOn(false);
                        }
                    }
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.main_layout_general, inCallFragment)
                            .commitAllowingStateLoss();
                    getSupportFragmentManager().executePendingTransactions();
                }
            }
        }

        // Passes the phrase to whichever video screen is registered right now. When the swap to
        // video was only just posted, this is still the earlier value.
        if (this.currentVideoCallProcessor != null) {
            this.currentVideoCallProcessor.processVideoCall(s);
        }
    }

    @Override
    public void processVideoCallConnection(String s) {
        // Connection quality phrases are dropped while no video screen is registered.
        if (currentVideoCallProcessor != null) {
            this.currentVideoCallProcessor.processVideoCallConnection(s);
        }
    }

    /**
     * Posts the switch to the main looper. If the CALL_VIDEO preference is set, it stores
     * STATE_VIDEOCALL, asks for local video and goes through processVideoCall("true"). Otherwise
     * it shows a new InCallScreen and stores STATE_INCALL. The speaker is turned off only when
     * isUpadteState is true and the speaker is on. Any exception is logged so a failed swap does
     * not crash the post.
     */
    @Override
    public void processInCall(boolean isUpadteState) {
        inCallHandler.post(new Runnable() {
            boolean inCall;

            // An anonymous class has no constructor with arguments. setData copies the flag into
            // the runnable and returns it, so it can be passed straight to post.
            public Runnable setData(boolean boo) {
                this.inCall = boo;
                return this;
            }

            @Override
            public void run() {
                try {
                    if (getSharedPreferences(FeatureFlags.CALL_VIDEO_ACTION, Context.MODE_PRIVATE)
                            .getBoolean(FeatureFlags.CALL_VIDEO, false)) {
                        MainZangiActivity.getArguments().putBoolean(FeatureFlags.TURN_ON_LOCAL_VIDEO_ACTION, true);
                        MainZangiActivity.getArguments().putInt(FeatureFlags.CALL_SCREEN_ACTION, STATE_VIDEOCALL);
                        processVideoCall("true");
                        chatScreenButtonsState = true;
                    } else {
                        MainZangiActivity.getArguments().putInt(FeatureFlags.CALL_SCREEN_ACTION, STATE_INCALL);
                        MainZangiActivity.getArguments().putBoolean(FeatureFlags.TURN_ON_LOCAL_VIDEO_ACTION, false);
                        com.zalrebex.zangj.screens.phone.InCallScreen inCallFragment = new com.zalrebex.zangj.screens.phone.InCallScreen();
                        currentUIProccessor = inCallFragment;
                        currentFragment = inCallFragment;
                        if (inCall && ZangiApplication.getAudioManager().isSpeakerphoneOn()) {
                            ZangiEngine2.getInstance().getCallService().turnSpeakerOff();
                            AVSession session = AVSession.getActiveSession();
                            if (session != null) {
                                session.setSpeakerOn(false);
                            }
                        }
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.main_layout_general, inCallFragment)
                                .commitAllowingStateLoss();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage(), e);
                }
            }
        }.setData(isUpadteState));
    }

    /**
     * Swaps to a new outgoing screen on the calling thread with no other state change. Callers
     * must be on the main thread.
     */
    public void processOutgoingCall() {
        com.zalrebex.zangj.screens.phone.OutgoingCallScreen outgoingFragment = new com.zalrebex.zangj.screens.phone.OutgoingCallScreen();
        currentUIProccessor = outgoingFragment;
        currentFragment = outgoingFragment;
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, outgoingFragment)
                .commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public ConversationFragment getChatFragment() {
        return mScreenChat;
    }

    public void setChatFragment(ConversationFragment mScreenChat) {
        this.mScreenChat = mScreenChat;
    }

    /**
     * The detailed media statistics are ignored here.
     */
    @Override
    public void updateStatistic(int chunksIn, int chunksOut,
                                double dataRateIn, double dataRateOut,
                                double packetLossRate, int delay, int jitter) {
    }

    /**
     * Only the broadcast count is kept, in the configuration service under BC_COUNT; audRem and
     * plRem are ignored.
     */
    @Override
    public void updateBCStatistic(int bcCount, int audRem, int plRem) {
        Logger.debug("statisticsBCHandler", "CallingFragmentActivity");
        getConfigurationService().putInt("BC_COUNT", bcCount);
    }

    private void initSignallingReceiver() {
        if (mSignallingBroadcastReceiver == null) {
            mSignallingBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                        ZangiRegistrationEventArgs parcelableExtra = (ZangiRegistrationEventArgs) intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
                        if (parcelableExtra == null) {
                            Logger.warn(TAG, "Invalid event args");
                            return;
                        }
                        switch (parcelableExtra.getEventType()) {
                            case UNREGISTRATION_OK:
                            case REGISTRATION_INPROGRESS:
                            case UNREGISTRATION_INPROGRESS:
                            case UNREGISTRATION_NOK:
                            case CONNECTION_NOK:
                            case REGISTRATION_NOK:
                                Logger.debug(TAG, " REGISTRATION_NOK");
                                if (mTimerTaskSuicideNotCon == null) {
                                    Logger.debug(TAG, "init mTimerTaskSuicideNotCon");
                                    mTimerTaskSuicideNotCon = getTimerTaskSuicide();
                                    mTimerSuicideNotCon = new SafeTimer("REGISTRATION_NOK suicide timer");
                                    mTimerSuicideNotCon.schedule(mTimerTaskSuicideNotCon, SUICIDE_NOT_CONNECTED_TIME);
                                }
                                connectionStatusChanged(false, true);
                                break;
                            case REGISTRATION_OK:
                                Logger.info(TAG, " REGISTRATION_OK");
                                connectionStatusChanged(true, true);
                                if (mTimerTaskSuicideNotCon != null) {
                                    mTimerTaskSuicideNotCon.cancel();
                                    mTimerTaskSuicideNotCon = null;
                                }

                                if (mTimerSuicideNotCon != null) {
                                    mTimerSuicideNotCon.cancel();
                                    mTimerSuicideNotCon.purge();
                                    mTimerSuicideNotCon = null;
                                }

                                if (messageTimeTask != null) {
                                    messageTimeTask.cancel();
                                    messageTimeTask = null;
                                }

                                if (messageTimer != null) {
                                    messageTimer.cancel();
                                    messageTimer.purge();
                                    messageTimer = null;
                                }
                                if (mRegistrationTimer != null) {
                                    mRegistrationTimer.cancel();
                                    mRegistrationTimer.purge();
                                    mRegistrationTimer = null;
                                }
                                if (mRegistrationTimerTask != null) {
                                    mRegistrationTimerTask.cancel();
                                    mRegistrationTimerTask = null;
                                }
                                // A session that was still waiting for registration is sent now.
                                // This arms the 7 s call-result wait just as a direct send does.
                                if (mAVSession != null && mAVSession.isFakeCall()) {
                                    sendCall(0);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            };
        }
    }


    /**
     * Callers include timer threads, so the screens are updated through runOnUiThread. The
     * signalling service, however, hears about a loss at once on the calling thread. Only
     * incoming, outgoing and in-call screens receive the status; other screens ignore it. notifyUi
     * is passed through to them unchanged.
     */
    private void connectionStatusChanged(final boolean connected, final boolean notifyUi) {
        if (!connected) {
            getSignallingService().onConnectionLost();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentFragment instanceof IncomingCallScreen) {
                    ((IncomingCallScreen) currentFragment).onConnectionStatusChanged(connected, notifyUi);
                } else if (currentFragment instanceof OutgoingCallScreen) {
                    ((OutgoingCallScreen) currentFragment).onConnectionStatusChanged(connected, notifyUi);
                } else if (currentFragment instanceof InCallScreen) {
                    ((InCallScreen) currentFragment).onConnectionStatusChanged(connected, notifyUi);
                }
            }
        });
    }

    /**
     * Needs mAVSession to be set. Sending arms the 7 s first stage of the result wait;
     * RESULT_CALL, BUSY, closeCall or onDestroy cancel it.
     */
    private void sendCall(int callType) {
        Logger.debug(TAG, "CHECK_PHASE sendCall() = ");
        mAVSession.sendCall(callType);
        callResultTimer = new SafeTimer("Call Result Timer");
        callResultTimerTask = getCallResultTimerTask();
        callResultTimer.schedule(callResultTimerTask, CALL_RESULT_WAITING_TIMEOUT);
    }

    /**
     * Runs on the timer thread 7 s after sendCall, and only while the shared arguments still name
     * a live session. It reports the connection as lost without a UI update. It then arms the 5 s
     * second stage, unless RESULT_CALL has already nulled callResultTimer under the same lock.
     */
    private TimerTask getCallResultTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (getCurrentAvSession() != null) {
                    connectionStatusChanged(false, false);
                    Logger.debug(TAG, "CHECK_PHASE getCallResultTimerTask()");
                    synchronized (CallingFragmentActivity.this) {
                        if (callResultTimer == null) {
                            return;
                        }
                        callResultMessageTimer = new SafeTimer("Call Result Message Timer");
                        callResultMessageTimerTask = getCallResultMessageTimerTask();
                        callResultMessageTimer.schedule(callResultMessageTimerTask, CALL_RESULT_MESSAGE_WAITING_TIMEOUT);
                    }
                }
            }
        };
    }

    /**
     * Asks the signalling service to send a ping, but only while a current session exists.
     */
    private TimerTask getPingSenderTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                if (getCurrentAvSession() != null) {
                    if (getSignallingService() != null) {
                        Logger.debug(TAG, "CHECK_PHASE getPingSenderTimerTask");
                        getSignallingService().sendPing();
                    }
                }
            }
        };
    }

    /**
     * Final stage of the result wait. It tells the current session that no result arrived, and is
     * skipped when the session is gone.
     */
    private TimerTask getCallResultMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                AVSession session = getCurrentAvSession();
                Logger.debug(TAG, "CHECK_PHASE getCallResultMessageTimerTask()");
                if (session != null) {
                    session.onCallResultTimeout();
                }
            }
        };
    }


    /**
     * Runs once the 13 500 ms audio wait has passed. onNoAudio is called only when the session
     * exists and still reports no received audio.
     */
    private TimerTask getAudioTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                AVSession session = getCurrentAvSession();
                if (session != null) {
                    if (!session.isAudioReceived()) {
                        session.onNoAudio();
                    }
                }
            }
        };
    }

    /**
     * Each delayed close uses a new task, because a TimerTask can be scheduled only once. The task
     * calls closeCall on the timer's thread.
     */
    private TimerTask getTimerTaskSuicide() {
        return new TimerTask() {
            @Override
            public void run() {
                closeCall();
            }
        };
    }

    /**
     * First check phase: marks the connection as lost without notifying the screens.
     */
    private TimerTask getMessageTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "PING-PONG getMessageTimerTask()()");
                connectionStatusChanged(false, false);
            }
        };
    }

    /**
     * Second check phase: abandons the waiting call through closeFakeCall.
     */
    private TimerTask getRegistrationTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "PING-PONG getRegistrationTimerTask()");
                closeFakeCall();
            }
        };
    }

    /**
     * Cancels every timer pair first, so no pending task can fire against a session that is being
     * ended. It then leaves in-call audio mode. terminateSession runs before closeActivity because
     * it fills callDuration, which the rating prompt in closeActivity reads. When a suicide task
     * calls this, it cancels the running task too; that only prevents later runs.
     */
    public void closeCall() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall()");
        Logger.debug(TAG, "!!!!!Finish time = " + System.currentTimeMillis());

        if (this.mTimerTaskSuicide != null) {
            this.mTimerTaskSuicide.cancel();
            this.mTimerTaskSuicide = null;
        }

        if (this.mTimerSuicide != null) {
            this.mTimerSuicide.cancel();
            this.mTimerSuicide.purge();
            this.mTimerSuicide = null;
        }

        if (this.mTimerTaskSuicideNotCon != null) {
            this.mTimerTaskSuicideNotCon.cancel();
            this.mTimerTaskSuicideNotCon = null;
        }

        if (this.mTimerSuicideNotCon != null) {
            this.mTimerSuicideNotCon.cancel();
            this.mTimerSuicideNotCon.purge();
            this.mTimerSuicideNotCon = null;
        }

        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }

        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }
        // Locked like the AUDIO case, which clears the same pair.
        synchronized (this) {
            if (audioTimer != null) {
                audioTimer.cancel();
                audioTimer.purge();
                audioTimer = null;
                audioTimerTask.cancel();
                audioTimerTask = null;
            }
        }
        if (callResultTimer != null) {
            callResultTimer.cancel();
            callResultTimer.purge();
            callResultTimer = null;
            callResultTimerTask.cancel();
            callResultTimerTask = null;
        }
        if (callResultMessageTimer != null) {
            callResultMessageTimer.cancel();
            callResultMessageTimer.purge();
            callResultMessageTimer = null;
            callResultMessageTimerTask.cancel();
            callResultMessageTimerTask = null;
        }

        if (ZangiEngine.getInstance().getSoundService().isInCallAudioMode()) {
            ZangiEngine.getInstance().getSoundService().setInCallAudioMode(false);
        }
        terminateSession();
        closeActivity();

    }

    public void closeFakeCall() {
        Logger.debug(TAG, "PING-PONG closeFakeCall()");
        Logger.debug(TAG, "!!!!!Finish time = " + System.currentTimeMillis());
        if (messageTimeTask != null) {
            messageTimeTask.cancel();
            messageTimeTask = null;
        }

        if (messageTimer != null) {
            messageTimer.cancel();
            messageTimer.purge();
            messageTimer = null;
        }
        if (mRegistrationTimerTask != null) {
            mRegistrationTimerTask.cancel();
            mRegistrationTimerTask = null;
        }
        if (mRegistrationTimer != null) {
            mRegistrationTimer.cancel();
            mRegistrationTimer.purge();
            mRegistrationTimer = null;
        }
        if (getCurrentAvSession() != null && getCurrentAvSession().isFakeCall()) {
            getCurrentAvSession().cancelFakeCall();
        }
    }

    /**
     * Resets the static call flags before finishing. A call that started in the background, with
     * no chat opened, sends the task to the back so the previous app returns. The rating screen
     * opens only when it is enabled, the call lasted at least 300 000 ms, the stored state is 0 to
     * 2, and at least 86 400 000 ms have passed since it was last shown. For example, a 6-minute
     * call with state 1, last shown 30 hours ago, opens it; a callDuration of -1 never does.
     */
    protected void closeActivity() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() closeCallingActivity()");
        CallUtils.setCallsBlocked(false);
        ZangiEngine.getInstance().getSettingsService().putBoolean("CALL_OUT_ACTION", false);
        chatScreenButtonsState = false;
        com.zalrebex.zangj.screens.phone.VideoCallScreen.isVideoCallActive = false;
        if (isStartedFromBackground() && !openChat) {
            moveTaskToBack(true);
        }

        finish();
        Logger.debug(TAG, "!!!!!Activity finish");
        Logger.debug(TAG, "closeActivity() Call_Duration = " + this.callDuration);
        if (isRateShareInvite && this.callDuration >= 5 * 60 * 1000) {
            int val = Integer.valueOf(ZangiEngine.getInstance().getStorageService().getString(FeatureFlags.RATE_SHARE_INVITE_SCREEN_STATE_ACTION, "0"));
            long lastShowTime = Long.parseLong(ZangiEngine.getInstance().getStorageService().getString(FeatureFlags.RATE_SHARE_INVITE_LAST_TIME_ACTION, "0"));
            if (val >= 0 && val <= 2 && (System.currentTimeMillis() - lastShowTime >= 24 * 60 * 60 * 1000)) {
                Intent intent = new Intent(this, RateShareInviteActivity.class);
                startActivity(intent);
                Logger.debug(TAG, "startActivity()  RateShareInviteActivity");
            }
        }
    }

    protected void terminateSession() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
        ZangiAVSessionUI sessionUI = getAVSessionUI();

        if (sessionUI == null) {
            callDuration = -1;
            Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() sessionUI Is Null");
            return;
        }
        String sessionId = sessionUI.getSessionId();
        callDuration = sessionUI.getCallDuration();
        Logger.debug(TAG, "Call_Duration = " + this.callDuration);
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);

        AVSession session = AVSession.getSession(sessionId);
        if (session == null) {
            Logger.debug(TAG, "Session is already closed");
            return;
        }

        if (!session.isAnswered()) {
            Logger.debug(TAG, "!!!!!RTMP_CALL_EVENT_TYPE_CANCELED");
            session.hangUp();
            Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() closeCall " + sessionId);
        }

        if (session.isFakeCall()) {
            session.hangUp();
        }

        AVSession.releaseSession(session);
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() releaseSession " + sessionId);
    }

    protected void terminateFakeSession() {
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession()");
        AVSession session = getCurrentAvSession();

        if (session == null) {
            Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session Is Null");
            return;
        }
        String sessionId = session.getSessionId();
        Logger.debug(TAG, "PING-PONG OnRtmpEvent closeCall() terminateSession() Session ID= " + sessionId);

        AVSession.getSession(sessionId).cancelFakeCall();
    }

    @Override
    public void onResume() {
        super.onResume();
        // These three registrations are undone in onPause, so registration and call-loss events
        // only arrive while the activity is in the foreground.
        this.registerReceiver(profileBroadcastReceiver, new IntentFilter("com.zalrebex.zangj.PROFILE_PICTURE_INTENT"));
        this.registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED"));
        this.registerReceiver(closeConnectingReciver, new IntentFilter("close connecting"));
    }

    /**
     * Refreshes the picture only when the broadcast names the current session's remote number, and
     * only on the three call screen types. IncomingCallScreen takes a string argument and is given
     * an empty one here.
     */
    private void initProfileReceiver() {
        profileBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String userNumber = intent.getStringExtra("com.zalrebex.zangj.PROFILE_PICTURE_USER_NUMBER");
                AVSession session = getCurrentAvSession();
                if (session != null && userNumber != null) {
                    if (userNumber.equals(session.getRemoteNumber())) {
                        if (currentFragment instanceof IncomingCallScreen) {
                            ((IncomingCallScreen) currentFragment).updateProfilePicture("");
                        } else if (currentFragment instanceof OutgoingCallScreen) {
                            ((OutgoingCallScreen) currentFragment).updateProfilePicture();
                        } else if (currentFragment instanceof InCallScreen) {
                            ((InCallScreen) currentFragment).updateProfilePicture();
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(profileBroadcastReceiver);
        unregisterReceiver(mSignallingBroadcastReceiver);
        unregisterReceiver(closeConnectingReciver);
    }

    /**
     * Looks up the session named in the static shared arguments, not in this activity's intent.
     * Returns null when no id is stored or no session exists for it.
     */
    protected AVSession getCurrentAvSession() {
        String sessionId = MainZangiActivity.getArguments().getString("com.zalrebex.zangj.AV_SESSION_ID");
        if (sessionId != null)
            return AVSession.getSession(sessionId);
        return null;
    }

    /**
     * Called by the chat screen host side. closeActivity reads this flag to decide whether to keep
     * the app in front.
     */
    @Override
    public void setOpenChat(boolean openChat) {
        this.openChat = openChat;
    }
}
