/*
 * Base fragment for the call screens. It builds a column in code that holds the remote number, a
 * status line and a row of buttons, and each subclass chooses the status string and adds its own
 * buttons. The number comes from the session UI, set by setSessionUI or by a call event, or else
 * from the session whose id MainZangiActivity's arguments hold. Connection changes and call events
 * rerun updateTexts. onResume and onPause keep the PhoneScreenState flags in step with whether a
 * call screen is showing.
 */
package com.zalrebex.zangj.screens.phone;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.events.ZangiUIEventArgs;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.core.signal.ZangiAVSessionUI;
import com.zalrebex.zangj.screens.ProximityScreenFragment;
import com.zalrebex.zangj.screens.phone.processors.UIProcessor;

/**
 * Base of the call screens that CallingFragmentActivity shows in turn: the remote number, the
 * state of the call and the screen's buttons.
 */
public abstract class CallScreen extends ProximityScreenFragment implements UIProcessor {

    /**
     * Static, so every call screen shares it. VideoCallScreen sets it on resume and clears it on
     * pause.
     */
    public static boolean isVideoCall = false;
    protected ZangiAVSessionUI sessionUI;
    protected TextView numberText;
    protected TextView statusText;
    protected LinearLayout buttonsLayout;
    /**
     * Starts true, so the screen's own status shows until onConnectionStatusChanged reports that
     * there is no connection.
     */
    private boolean connected = true;

    public void setSessionUI(ZangiAVSessionUI sessionUI) {
        this.sessionUI = sessionUI;
    }

    /** The string resource that tells the state this screen shows. */
    protected abstract int getStatusResource();

    /** Adds the screen's buttons. */
    protected abstract void addButtons();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // buttonsLayout must exist before addButtons runs, because each subclass adds its buttons
        // to it through addButton or addToggle. updateTexts comes last so the new text views get
        // filled at once.
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        numberText = new TextView(getActivity());
        statusText = new TextView(getActivity());
        buttonsLayout = new LinearLayout(getActivity());
        layout.addView(numberText);
        layout.addView(statusText);
        layout.addView(buttonsLayout);
        addButtons();
        updateTexts();
        return layout;
    }

    protected void addButton(int textRes, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        button.setText(textRes);
        button.setOnClickListener(listener);
        buttonsLayout.addView(button);
    }

    /** Hangs up (or cancels) the call and closes the call screen. */
    protected void addEndButton(int textRes) {
        addButton(textRes, v -> hangUpCall());
    }

    protected AVSession getSession() {
        // Reads the id from MainZangiActivity's shared arguments. If there is no id, there is no
        // session, and callers such as the answer button then do nothing.
        String sessionId = MainZangiActivity.getArguments().getString("com.zalrebex.zangj.AV_SESSION_ID");
        return sessionId == null ? null : AVSession.getSession(sessionId);
    }

    protected String getRemoteNumber() {
        // The session UI wins. The session lookup is only the fallback for when no UI object has
        // arrived yet.
        if (sessionUI != null) {
            return sessionUI.getRemoteNumber();
        }
        AVSession session = getSession();
        return session == null ? null : session.getRemoteNumber();
    }

    protected void updateTexts() {
        // Events and connection changes can arrive before onCreateView has built the views. The
        // null check makes those calls no-ops, and onCreateView fills the texts later. Both views
        // are made together, so checking one covers both.
        if (numberText != null) {
            numberText.setText(getRemoteNumber());
            statusText.setText(connected ? getStatusResource() : R.string.waiting_network);
        }
    }

    /** While the app is not connected, the screen says it waits for the network. */
    public void onConnectionStatusChanged(boolean connected, boolean notifyUi) {
        this.connected = connected;
        // The flag is stored even when notifyUi is false, so the next updateTexts, for example
        // from a call event, shows the waiting-for-network status.
        if (notifyUi) {
            updateTexts();
        }
    }

    public void updateProfilePicture() {
        updateTexts();
    }

    @Override
    public void processInviteEvent(ZangiUIEventArgs args) {
        // An event without a session UI keeps the one already held, so the number does not fall
        // back to the session lookup.
        if (args.getSessionUI() != null) {
            sessionUI = args.getSessionUI();
        }
        updateTexts();
    }

    @Override
    public void onResume() {
        super.onResume();
        PhoneScreenState.visible = true;
        // callScreenActive is set here but is not cleared in onPause, unlike visible.
        PhoneScreenState.callScreenActive = true;
    }

    @Override
    public void onPause() {
        PhoneScreenState.visible = false;
        super.onPause();
    }
}
