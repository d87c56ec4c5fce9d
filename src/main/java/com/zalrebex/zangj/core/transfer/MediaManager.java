package com.zalrebex.zangj.core.transfer;

/**
 * Connection and registration state of the signalling engine.
 */
public interface MediaManager extends ServiceModule {
    boolean isConnected();

    boolean isRegistered();

    boolean isRegistering();

    long getGroupId();

    void setBackgroundMode(boolean backgroundMode);

    void onBackgroundModeChanged(boolean backgroundMode);

    /**
     * How long a call waits for the registration before it says it is connecting, in ms.
     */
    long getFirstCheckPhaseActualDuration();

    /**
     * How long a call waits for the registration before it gives up, in ms.
     */
    long getSecondCheckPhaseActualDuration();

    void onConnectionLost();

    void sendPing();
}
