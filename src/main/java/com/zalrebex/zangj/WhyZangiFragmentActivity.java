package com.zalrebex.zangj;

import android.os.Bundle;

import com.zalrebex.zangj.screens.settings.WhyZangiFragment;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

/**
 * Full-screen host of the "why this app" intro; its close button finishes it.
 */
public class WhyZangiFragmentActivity extends AppModeNotifierActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new WhyZangiFragment()).commit();
        }
    }
}
