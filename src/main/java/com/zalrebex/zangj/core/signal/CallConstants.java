package com.zalrebex.zangj.core.signal;

public class CallConstants {

    /** Where a call session stands, as AVSession.getState() reports it. */
    public enum CallState {
        NONE,
        OUTGOING,
        INCOMING,
        RINGING,
        IN_CALL,
        TERMINATED
    }
}
