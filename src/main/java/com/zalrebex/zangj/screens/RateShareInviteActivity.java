package com.zalrebex.zangj.screens;

import android.os.Bundle;

import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

/**
 * The invite screen after a long call. It keeps the screen's state and the time it was answered,
 * which CallingFragmentActivity reads before it shows the screen again, and counts the "later"
 * answers.
 */
public class RateShareInviteActivity extends AppModeNotifierActivity implements StateSaver {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            InviteFragment fragment = new InviteFragment();
            fragment.setStateSaver(this);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public void saveState(int state, long timestamp, boolean showAgain) {
        AccountManager storage = getEngine().getAccountService();
        storage.putString(FeatureFlags.RATE_SHARE_INVITE_SCREEN_STATE_ACTION, String.valueOf(state));
        storage.putString(FeatureFlags.RATE_SHARE_INVITE_LAST_TIME_ACTION, String.valueOf(timestamp));
        if (showAgain) {
            int later = Integer.parseInt(storage.getString(FeatureFlags.RATE_SHARE_INVITE_LATER_INCREMENT_ACTION, "0"));
            storage.putString(FeatureFlags.RATE_SHARE_INVITE_LATER_INCREMENT_ACTION, String.valueOf(later + 1));
        }
    }
}
