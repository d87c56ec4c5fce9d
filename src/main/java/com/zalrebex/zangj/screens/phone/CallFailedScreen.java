package com.zalrebex.zangj.screens.phone;

import com.zalrebex.zangj.R;

/**
 * A call that ended before it connected (busy, failed, incomplete number).
 */
public class CallFailedScreen extends CallScreen {

    @Override
    protected int getStatusResource() {
        return R.string.not_connected;
    }

    @Override
    protected void addButtons() {
        addEndButton(R.string.ok);
    }
}
