package com.zalrebex.zangj.core.signal;

import android.content.Intent;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.contacts.Checker;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangj.core.events.ZangiUIEventType;
import com.zalrebex.zangj.core.manager.impl.CallInfo;
import com.zalrebex.zangj.core.media.MediaType;
import com.zalrebex.zangj.core.transfer.impl.RecentManager;
import com.zalrebex.zangj.core.wrapper.ZangiWrapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A call: the sessions the app holds (created here for outgoing calls, by the engine's INCOMING
 * event for incoming ones) and what the engine reports of each. The engine (ZangiWrapper) takes the
 * call commands by session id and answers with events through onCallEvent, which updates the session
 * and broadcasts them as ZangiInviteEventArgs for receivers.InviteReceiver.
 */
public class AVSession {

    private static final String TAG = AVSession.class.getCanonicalName();

    /** Guards the sessions; callers hold it to check the count and create or close in one step. */
    public static final Object lock = new Object();
    public static final Object sessionsLock = lock;

    private static final Map<String, AVSession> sessions = new LinkedHashMap<String, AVSession>();
    private static AVSession activeSession;

    private final String id;
    private final MediaType mediaType;
    private final boolean incoming;
    private final boolean callOut;
    private final String calleeNumber;
    private final CallInfo callInfo = new CallInfo();
    private String remoteNumber;
    private String remoteDisplayName;
    private String originalNumber;
    private volatile CallConstants.CallState state;
    private int callType;
    private boolean callStarted;
    private boolean fakeCall;
    private boolean callResult;
    private boolean answered;
    private boolean missed;
    private boolean audioReceived;
    private boolean localHeld;
    private boolean remoteHeld;
    private boolean speakerOn;
    private boolean silent;
    private long connectedTime;
    private long endTime;

    private AVSession(String id, MediaType mediaType, String number, boolean incoming, boolean callOut) {
        this.id = id;
        this.mediaType = mediaType;
        this.calleeNumber = number;
        this.remoteNumber = number;
        this.incoming = incoming;
        this.callOut = callOut;
        this.state = incoming ? CallConstants.CallState.INCOMING : CallConstants.CallState.NONE;
    }

    private static AVSession add(AVSession session) {
        synchronized (lock) {
            sessions.put(session.id, session);
            activeSession = session;
        }
        return session;
    }

    /** An app-to-app call to number; the engine is asked only at sendCall. */
    public static AVSession createSession(MediaType mediaType, String number, long groupId) {
        return add(new AVSession(UUID.randomUUID().toString(), mediaType, number, false, false));
    }

    /** A paid call to a phone number (or an extension, "#" and its number). */
    public static AVSession createCallOutSession(String number, long groupId) {
        return add(new AVSession(UUID.randomUUID().toString(), MediaType.Audio, number, false, true));
    }

    public static AVSession getSession(String id) {
        synchronized (lock) {
            return id == null ? null : sessions.get(id);
        }
    }

    public static AVSession findById(String id) {
        return getSession(id);
    }

    public static AVSession findSession(Checker<AVSession> checker) {
        for (AVSession session : getSessions()) {
            if (checker.test(session)) {
                return session;
            }
        }
        return null;
    }

    private static List<AVSession> getSessions() {
        synchronized (lock) {
            return new ArrayList<AVSession>(sessions.values());
        }
    }

    public static int getSessionCount() {
        synchronized (lock) {
            return sessions.size();
        }
    }

    /** Sessions that have not ended, whether released yet or not. */
    public static int getActiveSessionCount() {
        int count = 0;
        for (AVSession session : getSessions()) {
            if (!session.isTerminated()) {
                count++;
            }
        }
        return count;
    }

    public static int getActiveCount() {
        return getActiveSessionCount();
    }

    public static boolean hasActiveSession() {
        return getActiveSessionCount() > 0;
    }

    public static boolean hasActiveCall() {
        return hasActiveSession();
    }

    public static boolean isSessionActive() {
        return hasActiveSession();
    }

    public static void setActive(AVSession session) {
        synchronized (lock) {
            activeSession = session;
        }
    }

    public static AVSession getActiveSession() {
        synchronized (lock) {
            return activeSession;
        }
    }

    public static AVSession getCurrent() {
        return getActiveSession();
    }

    /** Forgets the session; its last ZangiAVSessionUI stays readable. */
    public static void releaseSession(AVSession session) {
        if (session == null) {
            return;
        }
        synchronized (lock) {
            sessions.remove(session.id);
            if (activeSession == session) {
                activeSession = null;
            }
        }
    }

    /**
     * Called by the engine on its own thread for each event of a call (the name of a
     * ZangiUIEventType constant), and here for the ends that the app decides itself.
     */
    static void onCallEvent(String id, String event, String extraInfo) {
        ZangiUIEventType type = ZangiUIEventType.valueOf(event);
        AVSession session = getSession(id);
        if (session == null && type == ZangiUIEventType.INCOMING) {
            session = add(new AVSession(id, MediaType.AudioVideo, extraInfo, true, false));
        }
        if (session == null) {
            Logger.debug(TAG, "call event " + event + " for unknown session " + id);
            return;
        }
        session.update(type);
        Intent intent = new Intent("com.zalrebex.zangj.ACTION_INVITE_EVENT");
        intent.putExtra(ZangiEventArgs.EXTRA_EVENT_ARGS, new ZangiInviteEventArgs(id, type, session.mediaType, extraInfo));
        ZangiApplication.getContext().sendBroadcast(intent);
    }

    private synchronized void update(ZangiUIEventType type) {
        switch (type) {
            case RINGING:
                state = CallConstants.CallState.RINGING;
                break;
            case CONNECTED:
                state = CallConstants.CallState.IN_CALL;
                answered = true;
                connectedTime = System.currentTimeMillis();
                break;
            case AUDIO:
                audioReceived = true;
                break;
            case REMOTE_HOLD:
                remoteHeld = true;
                break;
            case REMOTE_RESUME:
                remoteHeld = false;
                break;
            case CLOSE_CALL_RESULT: case CLOSE_ANSWERING: case BUSY: case TERMWAIT: case TERMINATED:
            case INCOMPLETEADDRESS: case NOCREDIT: case REQUEST_TIME_OUT: case NO_AUDIO: case NOT_FOUND:
            case UNAVAILABLE: case FAILED:
                // an incoming call that ends here neither answered nor declined is a missed call
                missed = missed || (incoming && !answered && state != CallConstants.CallState.TERMINATED);
                end();
                break;
            default:
                break;
        }
        long duration = answered ? (endTime > 0 ? endTime : System.currentTimeMillis()) - connectedTime : 0;
        ZangiAVSessionUI.put(new ZangiAVSessionUI(id, remoteNumber, duration, audioReceived, answered));
    }

    private synchronized void end() {
        if (state != CallConstants.CallState.TERMINATED) {
            state = CallConstants.CallState.TERMINATED;
            endTime = System.currentTimeMillis();
            // the ended call goes to the recents list, under the number's one form ("055...",
            // "+374..." and "374..." are one row)
            String number = ContactUtils.normalizeNumber(remoteNumber, ContactUtils.getCountryCode(), true);
            RecentManager.getInstance().addRecent(id, number != null ? number : remoteNumber, answered ? connectedTime : endTime, endTime, incoming);
        }
    }

    /** Places the call with the engine; callType 0 is a voice call. */
    public synchronized void sendCall(int callType) {
        this.callType = callType;
        fakeCall = false;
        callStarted = true;
        state = CallConstants.CallState.OUTGOING;
        ZangiWrapper.sendCall(id, calleeNumber, callType, callOut);
    }

    /** Shows the call while the engine is not registered yet; sendCall places it later. */
    public synchronized void createFakeCall() {
        fakeCall = true;
    }

    /** Ends a call that never reached the engine, without the hang-up sound. */
    public void cancelFakeCall() {
        synchronized (this) {
            fakeCall = false;
            silent = true;
        }
        onCallEvent(id, ZangiUIEventType.TERMINATED.name(), null);
    }

    public void answer() {
        ZangiWrapper.answer(id);
    }

    public void reject() {
        end();
        ZangiWrapper.reject(id);
    }

    public void hangUp() {
        end();
        if (callStarted || incoming) {
            ZangiWrapper.hangUp(id);
        }
    }

    public synchronized void hold() {
        localHeld = true;
        ZangiWrapper.hold(id);
    }

    public synchronized void resume() {
        localHeld = false;
        ZangiWrapper.resume(id);
    }

    /** The engine's RESULT_CALL reached the call screen. */
    public synchronized void onCallResult() {
        callResult = true;
    }

    /** No RESULT_CALL came in time: the call ends as timed out. */
    public void onCallResultTimeout() {
        hangUp();
        onCallEvent(id, ZangiUIEventType.REQUEST_TIME_OUT.name(), null);
    }

    /** The call connected but no audio came: it ends. */
    public void onNoAudio() {
        hangUp();
        onCallEvent(id, ZangiUIEventType.NO_AUDIO.name(), null);
    }

    public String getId() {
        return id;
    }

    public String getSessionId() {
        return id;
    }

    public CallConstants.CallState getState() {
        return state;
    }

    public CallInfo getCallInfo() {
        return callInfo;
    }

    public String getCalleeNumber() {
        return calleeNumber;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    public void setRemoteNumber(String remoteNumber) {
        this.remoteNumber = remoteNumber;
    }

    public void setRemoteDisplayName(String remoteDisplayName) {
        this.remoteDisplayName = remoteDisplayName;
    }

    public void setOriginalNumber(String originalNumber) {
        this.originalNumber = originalNumber;
    }

    /** The name shown for the other side: the display name given, else the number called. */
    public String getRemoteParty() {
        return remoteDisplayName != null ? remoteDisplayName : calleeNumber;
    }

    /** The call type given to sendCall. */
    public int getSessionType() {
        return callType;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    /** The call has reached the other side: it rings there (or here) or is connected. */
    public boolean isActive() {
        return state == CallConstants.CallState.RINGING || state == CallConstants.CallState.INCOMING
                || state == CallConstants.CallState.IN_CALL;
    }

    public boolean isTerminated() {
        return state == CallConstants.CallState.TERMINATED;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isOutgoingCall() {
        return !incoming;
    }

    public boolean isCallStarted() {
        return callStarted;
    }

    public boolean isFakeCall() {
        return fakeCall;
    }

    public boolean isAnswered() {
        return answered;
    }

    public boolean isMissed() {
        return missed;
    }

    public boolean isAudioReceived() {
        return audioReceived;
    }

    public boolean isHeld() {
        return localHeld;
    }

    public boolean isLocalHeld() {
        return localHeld;
    }

    public boolean isRemoteHeld() {
        return remoteHeld;
    }

    public boolean isSilent() {
        return silent;
    }

    /** An ended call does not bring its screen back. */
    public boolean isCallScreenSuppressed() {
        return isTerminated();
    }
}
