package com.zalrebex.zangj.core.signal;

import java.util.HashMap;
import java.util.Map;

/**
 * What the call screen shows of a session, as it stood at its last event (AVSession records it
 * there). It stays readable after the session is released, so the screen can still show how a
 * call ended.
 */
public class ZangiAVSessionUI {

    private static final Map<String, ZangiAVSessionUI> lastStates = new HashMap<String, ZangiAVSessionUI>();

    private final String sessionId;
    private final String remoteNumber;
    private final long callDuration;
    private final boolean audioStarted;
    private final boolean answered;

    ZangiAVSessionUI(String sessionId, String remoteNumber, long callDuration, boolean audioStarted, boolean answered) {
        this.sessionId = sessionId;
        this.remoteNumber = remoteNumber;
        this.callDuration = callDuration;
        this.audioStarted = audioStarted;
        this.answered = answered;
    }

    static synchronized void put(ZangiAVSessionUI sessionUI) {
        lastStates.put(sessionUI.sessionId, sessionUI);
    }

    /** The last state of the session, or null before its first event. */
    public static synchronized ZangiAVSessionUI get(String sessionId) {
        return lastStates.get(sessionId);
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRemoteNumber() {
        return remoteNumber;
    }

    /** Milliseconds from the connection to the end (or to the last event), 0 if never connected. */
    public long getCallDuration() {
        return callDuration;
    }

    public boolean isAudioStarted() {
        return audioStarted;
    }

    /** A call that fails before it connected shows the failed screen. */
    public boolean isFailedScreenNeeded() {
        return !answered;
    }

    /** A time-out after the call connected ends it; before, the remote party counts as unreachable. */
    public boolean isTimeoutTerminal() {
        return answered;
    }
}
