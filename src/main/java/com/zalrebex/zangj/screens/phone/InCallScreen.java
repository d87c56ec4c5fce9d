/*
 * Builds the connected-call controls on top of CallScreen. Mute and speaker toggles drive the
 * engine's MediaControl directly and start from its current state. The hold toggle only sends a
 * request and reverts itself; processInviteEvent then sets it from the engine's confirmation
 * event.
 */
package com.zalrebex.zangj.screens.phone;

import android.view.View;
import android.widget.ToggleButton;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.events.ZangiUIEventArgs;
import com.zalrebex.zangj.core.events.ZangiUIEventType;
import com.zalrebex.zangj.core.transfer.MediaControl;

/**
 * A connected call: mute, speaker, hold and hang up. Hold shows the state that the engine
 * confirmed (LOCAL_HOLD_OK, LOCAL_RESUME_OK).
 */
public class InCallScreen extends CallScreen {

    private ToggleButton holdButton;

    @Override
    protected int getStatusResource() {
        return R.string.string_incall;
    }

    @Override
    protected void addButtons() {
        // The same MediaControl object serves every button listener created below.
        final MediaControl media = ZangiEngine2.getInstance().getCallService();
        // A ToggleButton flips its checked state before the click listener runs, so isChecked here
        // is the state the user asked for.
        addToggle(R.string.mute_button, media.isMuted(), v -> media.setMuteEnabled(((ToggleButton) v).isChecked()));
        addToggle(R.string.speaker, media.isSpeakerOn(), v -> {
            if (((ToggleButton) v).isChecked()) {
                media.enableSpeaker();
            } else {
                media.disableSpeaker();
            }
        });
        // The hold toggle starts checked when the session is already held locally; with no session
        // it starts unchecked. On a click the toggle undoes its own flip and only sends the
        // request. For example, unchecked, then click, then hold=true, then shown unchecked again,
        // then holdCall, then LOCAL_HOLD_OK checks it.
        holdButton = addToggle(R.string.hold_call, getSession() != null && getSession().isLocalHeld(), v -> {
            boolean hold = holdButton.isChecked();
            holdButton.setChecked(!hold);
            if (hold) {
                media.holdCall();
            } else {
                media.unholdCall();
            }
        });
        addEndButton(R.string.cancel);
    }

    /**
     * The on and off texts are the same label, so only the checked state shows which way the
     * toggle is set.
     */
    private ToggleButton addToggle(int textRes, boolean checked, View.OnClickListener listener) {
        ToggleButton toggle = new ToggleButton(getActivity());
        toggle.setTextOn(getString(textRes));
        toggle.setTextOff(getString(textRes));
        toggle.setChecked(checked);
        toggle.setOnClickListener(listener);
        buttonsLayout.addView(toggle);
        return toggle;
    }

    @Override
    public void processInviteEvent(ZangiUIEventArgs args) {
        super.processInviteEvent(args);
        // Any event other than the two hold confirmations leaves the hold toggle alone. The toggle
        // is null until the view is built.
        if (holdButton != null && (args.getEventType() == ZangiUIEventType.LOCAL_HOLD_OK || args.getEventType() == ZangiUIEventType.LOCAL_RESUME_OK)) {
            holdButton.setChecked(args.getEventType() == ZangiUIEventType.LOCAL_HOLD_OK);
        }
    }
}
