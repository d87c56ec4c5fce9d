package com.zalrebex.zangj.screens.phone.processors;

/**
 * Switches the call screen to the in-call state once the call is connected.
 */
public interface InCallProcessor {

    void processInCall(boolean isUpdateState);
}
