/*
 * Screen for a ringing incoming call. Answer asks the session to answer, and the end button
 * declines.
 */
package com.zalrebex.zangj.screens.phone;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.signal.AVSession;

/**
 * An incoming call that rings: answer or decline.
 */
public class IncomingCallScreen extends CallScreen {

    @Override
    protected int getStatusResource() {
        return R.string.string_call_incoming;
    }

    @Override
    protected void addButtons() {
        addButton(R.string.titel_call, v -> {
            AVSession session = getSession();
            // Without a session id in the arguments, the answer button does nothing.
            if (session != null) {
                session.answer();
            }
        });
        addEndButton(R.string.cancel);
    }

    /**
     * Refreshes the number and status texts by calling updateProfilePicture().
     */
    public void updateProfilePicture(String path) {
        updateProfilePicture();
    }
}
