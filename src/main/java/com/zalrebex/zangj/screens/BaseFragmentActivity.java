/*
 * Shows one fragment named by the intent. The exception is after a language change while the
 * continue flag is set: then it starts MainZangiActivity instead. onCreate installs the toolbar as
 * the action bar before calling initFragment, because the title step only runs when
 * getSupportActionBar is non-null. initFragment instantiates the fragment, sets its title through
 * ActionBarByFragment and commits it. The static sInstance is published at the end of initFragment
 * and cleared in onDestroy.
 */
package com.zalrebex.zangj.screens;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.screens.contacts.MultiSelectContactsFragment;
import com.zalrebex.zangj.screens.country.CountryListFragment;
import com.zalrebex.zangj.screens.P2PConnection.DataTransferFragment;
import com.zalrebex.zangj.screens.P2PConnection.TransferFragment;
import com.zalrebex.zangj.screens.settings.roaming.AddRoamingNumberFragment;
import com.zalrebex.zangj.screens.settings.roaming.RoamingListFragment;
import com.zalrebex.zangj.screens.settings.callforwarding.CallForwardingFragment;
import com.zalrebex.zangj.screens.settings.free.minutes.MinutesInfoFragment;
import com.zalrebex.zangj.screens.settings.free.minutes.MinutesOfferFragment;
import com.zalrebex.zangj.screens.settings.free.minutes.MyMinutesFragment;
import com.zalrebex.zangj.screens.settings.free.minutes.RateFragment;
import com.zalrebex.zangj.screens.settings.more.settings.BlockListFragment;
import com.zalrebex.zangj.screens.settings.more.settings.ChatSettingsFragment;
import com.zalrebex.zangj.screens.settings.more.settings.CreditFragment;
import com.zalrebex.zangj.screens.settings.more.settings.GlobalSettingsFragment;
import com.zalrebex.zangj.screens.settings.more.settings.LowDataUsageFragment;
import com.zalrebex.zangj.screens.settings.more.settings.MyAccountFragment;
import com.zalrebex.zangj.screens.settings.more.settings.NotificationSettingsFragment;
import com.zalrebex.zangj.screens.settings.more.settings.PrivacySettingsFragment;
import com.zalrebex.zangj.screens.settings.more.settings.ReferralFragment;
import com.zalrebex.zangj.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangj.screens.sms.ForwardMessageFragment;
import com.zalrebex.zangj.screens.sms.StatusInfoFragment;

/**
 * Hosts one fragment, whose class comes from the com.zalrebex.zangj.FragmentName extra, with a
 * toolbar title chosen by fragment type.
 */
public class BaseFragmentActivity extends AppModeNotifierActivity {
	/**
	 * Not final: initFragment replaces it with the hosted fragment's canonical name. That name
	 * then serves as both the log tag and the fragment transaction tag. Because the field is
	 * static, the change is shared by all instances.
	 */
	private static String TAG = BaseFragmentActivity.class.getCanonicalName();

	/**
	 * Holds the last activity that ran initFragment, even when that call failed. It is null after
	 * onDestroy. BaseFragmentActivitySingle declares its own field of the same name.
	 */
	public static BaseFragmentActivity sInstance;
	
	public static final int COUNTRY_LIST_REQUEST_CODE = 1915;
	
	/**
	 * Stays null if the language-change path ran or if instantiation threw.
	 */
	private Fragment mFragment;
	private Menu mMenu;
	private String mFragmentName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "aaaaaaaaa oncreate");
		setContentView(R.layout.base_fragment_activity);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			View shadow = findViewById(R.id.toolbar_shadow);
			if (shadow != null) {
				shadow.setVisibility(View.GONE);
			}
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setShowHideAnimationEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		initFragment();
	}

	@Override
	public boolean processKeyDown(int keyCode, KeyEvent event) {

		return super.processKeyDown(keyCode, event);
	}

	protected void initFragment() {
		final Intent intent = getIntent();
		Class fragmentClass;
		try {
			// A missing extra gives a null class, so the next line throws. That, and any
			// instantiation failure, lands in the catch, which only logs and leaves the screen
			// without a fragment.
			fragmentClass = (Class) intent.getSerializableExtra("com.zalrebex.zangj.FragmentName");
			TAG = fragmentClass.getCanonicalName();

			// Both the continue and IS_LANGUAGE_CHANGE flags must be true. The language flag is
			// reset before MainZangiActivity starts, so a later initFragment takes the fragment
			// path. No fragment is created here.
			if (ZangiEngine.getInstance2().getConnectionService().getBoolean("continue", false) && ZangiEngine.getInstance2().getConnectionService().getBoolean(FeatureFlags.IS_LANGUAGE_CHANGE, false)) {
				ZangiEngine.getInstance2().getConnectionService().setBoolean(FeatureFlags.IS_LANGUAGE_CHANGE, false, true);
				startActivity(new Intent(ZangiMainApplication.getContext(), MainZangiActivity.class));
			} else {
				Logger.debug("BaseFragmentActivity", TAG + "================");
				// Fragment.instantiate uses the class's public no-argument constructor, so the
				// named class must be a Fragment that has one.
				mFragment = Fragment.instantiate(this, fragmentClass.getName());
				mFragmentName = fragmentClass.getSimpleName();
				ActionBarByFragment(mFragment);
				// replace removes any fragment already in main_layout_general, so running
				// initFragment again never stacks two.
				getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, mFragment, TAG).commit();

			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage());
		}
		sInstance = this;
	}

	/**
	 * Picks the toolbar title from the first instanceof branch that matches, so the order matters
	 * if one listed class extends another. SettingsFragment and GlobalSettingsFragment keep
	 * action_settings. ForwardMessageFragment reads its title id from the FORWARD_MESSAGE_TITLE
	 * extra, falling back to forward_title. Any unlisted class gets titel_zangi. With no action
	 * bar, nothing is set.
	 */
	private void ActionBarByFragment(Fragment fragment) {
		int titleId = R.string.action_settings;
		if (getSupportActionBar() != null) {
			if (fragment instanceof ReferralFragment) {
				titleId = R.string.settings_referral_menu_title;
			} else if (fragment instanceof MyAccountFragment) {
				titleId = R.string.title_account;
			} else if (fragment instanceof ChatSettingsFragment) {
				titleId = R.string.chat_settings;
			} else if (fragment instanceof SettingsFragment) {
				// keeps the default settings title
			} else if (fragment instanceof MultiSelectContactsFragment) {
				titleId = R.string.select_contacts;
			} else if (fragment instanceof MyMinutesFragment) {
				titleId = R.string.title_my_minutes;
			} else if (fragment instanceof CallForwardingFragment) {
				titleId = R.string.my_free_Roamings;
			} else if (fragment instanceof AddRoamingNumberFragment) {
				titleId = R.string.add_new_number_roaming;
			} else if (fragment instanceof CountryListFragment) {
				titleId = R.string.no_title;
			} else if (fragment instanceof RoamingListFragment) {
				titleId = R.string.title_roaming;
			} else if (fragment instanceof PrivacySettingsFragment) {
				titleId = R.string.privacy_settings;
			} else if (fragment instanceof NotificationSettingsFragment) {
				titleId = R.string.notification_settings;
			} else if (fragment instanceof GlobalSettingsFragment) {
				// keeps the default settings title
			} else if (fragment instanceof LowDataUsageFragment) {
				titleId = R.string.low_bandwidch_mode_title;
			} else if (fragment instanceof CreditFragment) {
				titleId = R.string.title_about_credit;
			} else if (fragment instanceof MinutesInfoFragment) {
				titleId = R.string.title_my_minutes;
			} else if (fragment instanceof BlockListFragment) {
				titleId = R.string.block_contact_header;
			} else if (fragment instanceof RateFragment) {
				titleId = R.string.rate_get_text_btn;
			} else if (fragment instanceof MinutesOfferFragment) {
				titleId = R.string.no_title;
			} else if (fragment instanceof ForwardMessageFragment) {
				Intent intent = getIntent();
				titleId = intent.getIntExtra(FeatureFlags.FORWARD_MESSAGE_TITLE, R.string.forward_title);
			} else if (fragment instanceof StatusInfoFragment) {
				titleId = R.string.msg_status_info;
			} else if (fragment instanceof DataTransferFragment || fragment instanceof TransferFragment) {
				titleId = R.string.data_transfer_title;
			} else {
				titleId = R.string.titel_zangi;
			}
			getSupportActionBar().setTitle(titleId);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		sInstance = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is stored only once a fragment exists. Returning true lets the options menu be
		// displayed.
		if (mFragment != null) {
			mMenu = menu;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home (up) arrow closes this activity. Every item, home included, still goes on to
		// the superclass handler.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
