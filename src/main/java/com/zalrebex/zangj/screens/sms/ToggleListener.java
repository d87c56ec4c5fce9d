package com.zalrebex.zangj.screens.sms;

/**
 * Told when a setting that the user was asked about has been switched (for example a number
 * unblocked before a call).
 */
public interface ToggleListener {

    void onStateChanged(boolean state);
}
