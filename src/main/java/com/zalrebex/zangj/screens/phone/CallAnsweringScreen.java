package com.zalrebex.zangj.screens.phone;

import com.zalrebex.zangj.R;

/**
 * A call that was closed while it was being answered.
 */
public class CallAnsweringScreen extends CallScreen {

    @Override
    protected int getStatusResource() {
        return R.string.calling;
    }

    @Override
    protected void addButtons() {
        addEndButton(R.string.ok);
    }
}
