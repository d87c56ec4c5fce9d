/*
 * Activity that shows the dialer by placing a DialerTab in the general container of the base
 * layout.
 */
package com.zalrebex.zangj.screens.phone;

import android.os.Bundle;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

/**
 * The dialer: hosts DialerTab.
 */
public class ScreenDialerActivity extends AppModeNotifierActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        // After recreation, the fragment manager restores the DialerTab already in the container,
        // so a new one is only added on a first start.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout_general, new DialerTab()).commit();
        }
    }
}
