/*
 * Hosts CallRateInfoFragment in the rate_info_activity layout and closes when the back key is
 * pressed.
 */
package com.zalrebex.zangj;

import android.os.Bundle;
import android.view.KeyEvent;

import com.zalrebex.zangj.screens.settings.CallRateInfoFragment;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

public class RatesInfoActivity extends AppModeNotifierActivity {

	@SuppressWarnings("unused")
	private final String TAG = RatesInfoActivity.class.getCanonicalName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_info_activity);

		// The fragment is added only on first creation, because after recreation the fragment
		// manager restores it and a second add would duplicate it.
		if (savedInstanceState == null) {
			CallRateInfoFragment fragment = new CallRateInfoFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, fragment).commitAllowingStateLoss();
			// Runs the pending add right away so the fragment exists when onCreate returns.
			getSupportFragmentManager().executePendingTransactions();
		}
	}
	
	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
	        finish();
			handled = true;
		}
		return handled;
	}
}
