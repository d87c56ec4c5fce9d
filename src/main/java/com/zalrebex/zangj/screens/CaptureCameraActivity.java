/*
 * Hosts a CameraFragment under a scan-titled toolbar. Both the hardware back key and the toolbar
 * home button go through back(), which pops one fragment back-stack entry and reports whether the
 * stack is now empty.
 */
package com.zalrebex.zangj.screens;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.screens.camera.CameraFragment;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

public class CaptureCameraActivity extends AppModeNotifierActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_fragment_activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.web_desk_scan_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setShowHideAnimationEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// On recreation the fragment manager restores the fragment itself, so a new one is added
		// only on a fresh start.
		if (savedInstanceState == null) {
			CameraFragment fragment = new CameraFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.main_layout_general, fragment).commitAllowingStateLoss();
			getSupportFragmentManager().executePendingTransactions();
		}

	}

	

	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		boolean b = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) { 
			if (back()) {
				b = false;
			}
		} else {
			b = false;
		}
		return b;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (back()) {
				finish();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Returns true when the back-stack count, read after the pop request, is zero. That includes a
	 * stack that was empty from the start.
	 */
	public boolean back() {
	    int num = getSupportFragmentManager().getBackStackEntryCount();
	    if (num >= 1) {
	    	getSupportFragmentManager().popBackStack();
	    }
	    if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
	      return false;
	    }
	    
	    return true;
	  }
}
