/*
 * Shown when the remote party cannot be reached. The status depends on the event type that the
 * caller sets, and the only button ends the call with an OK label.
 */
package com.zalrebex.zangj.screens.phone;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.events.ZangiUIEventType;

/**
 * The remote party could not be reached (unavailable, or not found).
 */
public class CallUnreachableScreen extends CallScreen {

    /**
     * Defaults to UNAVAILABLE, so a screen whose type is never set reports the contact as offline.
     * Set it before the view is built, because getStatusResource is read when updateTexts runs.
     */
    private ZangiUIEventType eventType = ZangiUIEventType.UNAVAILABLE;

    public void setEventType(ZangiUIEventType eventType) {
        this.eventType = eventType;
    }

    @Override
    protected int getStatusResource() {
        // NOT_FOUND means the number is not a user. Every other type shows the offline text.
        return eventType == ZangiUIEventType.NOT_FOUND ? R.string.not_zangi_user : R.string.contact_offline;
    }

    @Override
    protected void addButtons() {
        addEndButton(R.string.ok);
    }
}
