/*
 * Screen for an outgoing call while it rings. It shows the outgoing status with one cancel button,
 * and it also holds the CallInfo it is given.
 */
package com.zalrebex.zangj.screens.phone;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.manager.impl.CallInfo;

/**
 * A call placed from here while it rings: cancel.
 */
public class OutgoingCallScreen extends CallScreen {

    private CallInfo callInfo;

    public void setCallInfo(CallInfo callInfo) {
        this.callInfo = callInfo;
    }

    @Override
    protected int getStatusResource() {
        return R.string.string_call_outgoing;
    }

    @Override
    protected void addButtons() {
        addEndButton(R.string.cancel);
    }
}
