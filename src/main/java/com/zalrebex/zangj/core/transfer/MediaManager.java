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
}
