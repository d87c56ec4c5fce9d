package com.zalrebex.zangj.screens.phone;

import com.zalrebex.zangj.R;

/**
 * A connected call: hang up.
 */
public class InCallScreen extends CallScreen {

    @Override
    protected int getStatusResource() {
        return R.string.string_incall;
    }

    @Override
    protected void addButtons() {
        addEndButton(R.string.cancel);
    }
}
