/*
 * Runs the sticker store screen: a two-tab host backed by a pager adapter, an auto-flipping banner
 * strip, and an options menu whose first item holds a country submenu. onCreateOptionsMenu fetches
 * the country list off the UI thread, then builds the submenu and calls downloadList for the entry
 * matching the preselected country, which starts LoadStickersTask. That task refills the shared
 * tab-info and banner lists, rebuilds the tabs and adapter, and loads the banners; banners not yet
 * on disk are downloaded and added when their broadcast arrives. Receivers registered in onResume
 * and removed in onPause also reload the list after an SMS that mentions payment.
 */
package com.zalrebex.zangj.screens.stikers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.StickerMarketActivity;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangj.core.model.http.StickersTabInfoItem;
import com.zalrebex.zangj.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StickersTabActivity extends AppModeNotifierActivity {

	private TabHost mStickerTabHost;

	private ViewPager mViewPager;

	private StickersPagerAdapter mAppSectionsPagerAdapter;

	private TabWidget mStickerTabWidget;

	private LinearLayout mProgressLayout;

	private ViewFlipper mViewFlipper;

	/**
	 * Minimum horizontal travel in pixels for a fling to count as a banner swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;

	/**
	 * Minimum horizontal fling speed in pixels per second; both limits must be exceeded.
	 */
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private BroadcastReceiver mBanersDownloadeListener;
	private BroadcastReceiver mIncomingSmsListener;

	/**
	 * Receives the banner flipper's touch events so taps and flings on banners are recognised.
	 */
	private final GestureDetector mDetector = new GestureDetector(new GestureListener());

	/**
	 * Shared by reference with each StickersPagerAdapter; LoadStickersTask clears and refills it
	 * in place, so a new adapter built over it sees the loaded tabs.
	 */
	private ArrayList<StickersTabInfoItem> mStickersTabInfo = new ArrayList<StickersTabInfoItem>();

	/**
	 * Banner ids from the last load; loadBaners compares its size with the flipper's child count
	 * to decide whether to rebuild.
	 */
	private ArrayList<Integer> mBannersList = new ArrayList<Integer>();
	/**
	 * Null until onCreateOptionsMenu runs, so every menu helper checks it before use.
	 */
	private Menu mStickersMenu;

	@SuppressLint("RestrictedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.stickers_tab_activity);
		// On API 21 and later the tab widget gets real elevation below, and the separate shadow
		// view is hidden.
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
		getSupportActionBar().setTitle(R.string.stickers_store_text);

		mViewPager = (ViewPager) findViewById(R.id.pager);
		mStickerTabHost = (TabHost) findViewById(R.id.tabhost);
		mStickerTabWidget = (TabWidget) findViewById(android.R.id.tabs);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mStickerTabWidget.setElevation(DimensionUtils.dpToPx(3));
		}
		mProgressLayout = (LinearLayout) findViewById(R.id.progress_layout);
		mViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				mDetector.onTouchEvent(event);
				// Returning true consumes the whole gesture; returning false on the down event
				// would stop later move and up events from reaching the detector, so flings and
				// taps would be missed.
				return true;
			}
		});

		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.left_in));
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.left_out));
		mViewFlipper.setAutoStart(true);
		// Banners advance on their own every 4000 ms; the left animations set here are the
		// defaults until a swipe changes them.
		mViewFlipper.setFlipInterval(4000);
		mViewFlipper.startFlipping();

		// Built over the still-empty tab list so a valid adapter exists from the start;
		// setUpTabHost replaces it once data loads.
		mAppSectionsPagerAdapter = new StickersPagerAdapter(getSupportFragmentManager(), mStickersTabInfo, this, mStickerTabHost,
				mViewPager);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings_button:
			Intent intent = new Intent(this, DragNDropListActivity.class);
			startActivity(intent);
			break;
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// One-shot flag: it is cleared before the reload, so the list reloads after a completed
		// share only once and not on every later resume.
		if (ZangiEngine.getInstance2().getConnectionService().getBoolean(FeatureFlags.FACEBOOK_SHARE_COMPLETE_FOR_STICKER, false)) {
			ZangiEngine.getInstance2().getConnectionService().putBoolean(FeatureFlags.FACEBOOK_SHARE_COMPLETE_FOR_STICKER, false, true);
			downloadList(null);
		}
		// New receivers are registered on each resume, paired with the unregisterReceiver calls in
		// onPause; onResume always precedes onPause, so both fields are set when onPause runs.
		initBroadcastReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mBanersDownloadeListener);
		unregisterReceiver(mIncomingSmsListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.stickers_tab_activity, menu);
		mStickersMenu = menu;
		// The country request runs on a pool thread because it is a network call; the menu is then
		// changed on the UI thread.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				ServiceResult result = ZangiHttpClient.getInstance().getStickersCountries(false);
				if (result != null && result.isOk() && mStickersMenu != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buildStickerCountryesSubMenu((List<String>) result.getBody());
						}
					});
				}
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The container's id is set to the banner id, cast to int, so a tap can read it back from the
	 * flipper's current view.
	 */
	private View createView(String path, long id) {
		View view = null;
		ImageView imageView = new ImageView(this);
		RelativeLayout layout = new RelativeLayout(this);
		layout.setId((int) id);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewPager.LayoutParams.FILL_PARENT, ViewPager.LayoutParams.FILL_PARENT));
		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		l.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		imageView.setImageBitmap(bitmap);
		imageView.setLayoutParams(l);
		layout.addView(imageView);
		view = layout;
		return view;
	}

	/**
	 * Holds the activity only through a weak reference, so a pending load does not keep a finished
	 * screen alive; each callback does nothing once it has been collected.
	 */
	static class LoadStickersTask extends AsyncTask<String, Object, ServiceResult<StickersServiceResultItem>> {

		WeakReference<StickersTabActivity> activityRef;

		LoadStickersTask(StickersTabActivity activity) {
			activityRef = new WeakReference<StickersTabActivity>(activity);
		}

		@Override
		protected void onPreExecute() {
			StickersTabActivity activity = activityRef.get();
			if (activity != null) {
				activity.mProgressLayout.setVisibility(View.VISIBLE);
				activity.mStickerTabHost.setVisibility(View.INVISIBLE);
				activity.enableDisableMenu(false);
			}
		}

		@Override
		protected ServiceResult<StickersServiceResultItem> doInBackground(String... paramArrayOfString) {
			StickersTabActivity activity = activityRef.get();
			return activity == null ? null : activity.getZangiStickerService().getStickersList(paramArrayOfString[0], paramArrayOfString[1]);
		}

		@Override
		protected void onPostExecute(ServiceResult<StickersServiceResultItem> result) {
			StickersTabActivity activity = activityRef.get();
			if (activity != null) {
				activity.mProgressLayout.setVisibility(View.GONE);
				activity.mStickerTabHost.setVisibility(View.VISIBLE);
				// A null result shows a connection error; both outcomes re-enable the country menu
				// that onPreExecute disabled.
				if (result == null) {
					activity.showAlertWithMessage(R.string.not_connected_system_error);
					activity.enableDisableMenu(true);
				} else {
					activity.enableDisableMenu(true);
					// Without tab info in the body the screen finishes; otherwise the shared lists
					// are refilled in place before the tabs are rebuilt from them.
					if (result.getBody() != null && result.getBody().getTabInfo() != null) {
						List<StickersTabInfoItem> list = result.getBody().getTabInfo();
						activity.mStickersTabInfo.clear();
						activity.mStickersTabInfo.addAll(list);
						activity.mBannersList.clear();
						activity.mBannersList.addAll(result.getBody().getBanners());
						activity.loadBaners(activity.mBannersList);
						activity.setUpTabHost();
						// setUpTabHost has just replaced the adapter, so the new instance is
						// attached here, not the one from onCreate.
						activity.mViewPager.setAdapter(activity.mAppSectionsPagerAdapter);

						for (int i = 0; i < activity.mAppSectionsPagerAdapter.getCount(); i++) {
							activity.mAppSectionsPagerAdapter.getItem(i);
						}
						activity.mAppSectionsPagerAdapter.notifyDataSetChanged();
						activity.mStickerTabHost.setCurrentTab(0);
					} else {
						activity.finish();
					}
				}
			}
		}
	}

	private void cleanTabHost() {
		mStickerTabWidget.removeAllViews();
		mAppSectionsPagerAdapter = null;
	}

	private void setUpTabHost() {
		cleanTabHost();
		// TabHost.setup() must run before tabs are added when the host is found by id instead of
		// through a TabActivity.
		mStickerTabHost.setup();
		mAppSectionsPagerAdapter = new StickersPagerAdapter(getSupportFragmentManager(), mStickersTabInfo, this, mStickerTabHost,
				mViewPager);
		// Exactly two tabs are built: tab 0 is labelled from the first tab-info entry, so that
		// list must not be empty, and tab 1 uses the fixed "all recent" text.
		int size = 2;
		for (int i = 0; i < size; i++) {
			TabHost.TabSpec spec = mStickerTabHost.newTabSpec("" + i);

			RelativeLayout rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_indikator_sticker_view, null);
			TextView tv = (TextView) rl.findViewById(R.id.indicator_text);
			if (i == 1) {
				tv.setText(R.string.all_recent);
			} else {
				tv.setText(mStickersTabInfo.get(i).getValue());
				tv.setTextColor(getApplicationContext().getResources().getColor(R.color.app_main_color));
			}
			tv.setAllCaps(true);

			spec.setIndicator(rl);
			// Each tab is registered with the class of the fragment the adapter returns for the
			// same index.
			mAppSectionsPagerAdapter.addTab(spec, mAppSectionsPagerAdapter.getItem(i).getClass(), null);
		}
		mStickerTabHost.setCurrentTab(0);
		mStickerTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				mAppSectionsPagerAdapter.onTabChanged(tabId);
			}
		});

	}

	private void downloadList(String countryCode) {
		// A stored language code is used unless it is "default", in which case the device locale's
		// language is normalised; a null countryCode is sent as an empty string.
		String lan = ZangiEngine.getInstance2().getConnectionService().getString(FeatureFlags.LANGUAGE_CODE, "default");

		if (lan.equals("default")) {
			lan = Locale.getDefault().getLanguage();
			lan = ContactUtils.normalizeLanguageCode(lan);
		}
		String code = "";
		if (countryCode != null) {
			code = countryCode;
		}
		// The pool executor lets the load run beside other AsyncTasks instead of waiting in the
		// default serial queue.
		new LoadStickersTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lan, code);
	}

	protected void showAlertWithMessage(int rstring) {
		AlertDialog.Builder builder = DialogHelper.createBuilder(this);
		builder.setTitle(R.string.titel_zangi);
		builder.setMessage(rstring);
		builder.setCancelable(false);
		// The listener is empty because an AlertDialog button already dismisses the dialog.
		builder.setPositiveButton(getString(R.string.ok).toUpperCase(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		// The width is fixed at 330 dp and the height wraps the content.
		dialog.getWindow().setLayout(DimensionUtils.dpToPx(330), ViewGroup.LayoutParams.WRAP_CONTENT);

		DialogHelper.replaceCurrentDialog(dialog);
	}

	private void loadBaners(List<Integer> banersListItems) {

		// The flipper is rebuilt only when its child count differs from the banner count: three
		// banners and three views leave it unchanged, while three banners and two views clear it,
		// re-add files already on disk and request the rest.
		if (mViewFlipper.getChildCount() != mBannersList.size()) {

			if (mViewFlipper.getChildCount() > 0) {
				mViewFlipper.removeAllViews();
			}
			for (int i = 0; i < banersListItems.size(); i++) {
				File imgFile = new File(getZangiStickerService().getLocalPath(banersListItems.get(i) + ""));

				if (imgFile.exists()) {
					View view = createView(imgFile.getAbsolutePath(), banersListItems.get(i));
					mViewFlipper.addView(view);
				} else {
					// The download path is the banner id, then "/baners", then the density name;
					// the completed file reaches the flipper through the download broadcast
					// receiver.
					String path = banersListItems.get(i) + "/baners" + FileUtils.getScreenDensityName(ZangiMainApplication.getContext());
					getZangiStickerService().downloadFile(path, "baner.png", "");
				}
			}

		}
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {

		// a tap on the current banner opens its sticker package in the market
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			int id = 0;
			if (mViewFlipper.getCurrentView() != null) {
				// The current view's id is the banner id that createView gave it; it is stored as
				// STICKER_BUCKET_ID before the market opens.
				id = mViewFlipper.getCurrentView().getId();
			} else {
				return super.onSingleTapUp(e);
			}
			ZangiEngine.getInstance2().getConnectionService().putInt(FeatureFlags.STICKER_BUCKET_ID, mViewFlipper.getCurrentView().getId());
			Intent intent = new Intent(StickersTabActivity.this, StickerMarketActivity.class);
			startActivity(intent);
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Any exception is printed and the fling is reported as unhandled. For example, a move
			// from x 400 to x 250 at 500 px/s travels 150 > 120 and shows the next banner.
			try {
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					// Animations are reset on each swipe, so after a left-to-right swipe the
					// automatic flips keep the right-hand animations until the next right-to-left
					// swipe.
					mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this, R.anim.left_in));
					mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this, R.anim.left_out));
					mViewFlipper.showNext();

					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

					mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this, R.anim.right_in));
					mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(StickersTabActivity.this, R.anim.right_out));
					mViewFlipper.showPrevious();

					return true;
				}
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
			return false;
		}

	}

	private void initBroadcastReceiver() {
		mBanersDownloadeListener = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only completed downloads named baner.png are taken, which skips other sticker
				// downloads on the same action; the bucket_id extra becomes the new view's id.
				if (intent.getBooleanExtra("download_complite", false)) {
					if (intent.getStringExtra("fileName").equals("baner.png")) {
						mViewFlipper.addView(createView(intent.getStringExtra("file_path"), Long.parseLong(intent
								.getStringExtra("bucket_id"))));
					}
				}
			}
		};
		registerReceiver(mBanersDownloadeListener, new IntentFilter(FeatureFlags.STICKER_DOWNLOAD_BROADCAST_ACTION));

		mIncomingSmsListener = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				// Any SMS text containing "payment", in any case, reloads the list with no country
				// code.
				String numberFromIntent = intent.getStringExtra("com.zalrebex.zangj.generic_sms_text");
				if (numberFromIntent != null && numberFromIntent.toLowerCase().contains("payment")) {
					downloadList(null);
				}

			}
		};

		registerReceiver(mIncomingSmsListener, new IntentFilter("com.zalrebex.zangj.generic_sms_receiver"));
	}

	/**
	 * Countries are added in group 0 of the first item's submenu, so removing that group clears
	 * them before a rebuild.
	 */
	private void cleanCountriesSubMenu() {
		if (mStickersMenu != null && mStickersMenu.hasVisibleItems()) {
			MenuItem item = mStickersMenu.getItem(0);
			if (item != null) {
				SubMenu subM = item.getSubMenu();
				if (subM != null) {
					subM.removeGroup(0);
				}
			}
		}
	}

	private void addCountriesSubMenu(final int id, String title, boolean isCheked) {
		if (mStickersMenu != null && mStickersMenu.hasVisibleItems()) {
			MenuItem item = mStickersMenu.getItem(0);
			if (item != null) {
				SubMenu subM = item.getSubMenu();
				if (subM != null) {
					String t = title.toLowerCase();
					// Only the first letter stays capital: "UNITED STATES" becomes "United
					// states".
					String name = t.substring(0, 1).toUpperCase() + t.substring(1);
					final MenuItem menuItem = subM.add(0, id, 0, name);
					menuItem.setCheckable(true);
					if (isCheked) {
						menuItem.setChecked(true);
					}
					menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// The capitalised title is upper-cased again before it is stored and
							// sent, so "United states" goes out as "UNITED STATES".
							item.setChecked(true);
							ZangiEngine2.getInstance().getConnectionService()
									.putString(FeatureFlags.STICKER_COUNTRY_CODE, item.getTitle().toString().toUpperCase());
							downloadList(item.getTitle().toString().toUpperCase());
							return true;
						}
					});
				}
			}
		}
	}

	/**
	 * Turns the country item off while a load runs and back on when it ends, so only one country
	 * change is started at a time from the menu.
	 */
	private void enableDisableMenu(boolean state) {
		if (mStickersMenu != null && mStickersMenu.hasVisibleItems()) {
			MenuItem item = mStickersMenu.getItem(0);
			if (item != null) {
				item.setEnabled(state);
			}
		}
	}

	private void buildStickerCountryesSubMenu(List<String> countryes) {
		if (mStickersMenu != null && countryes != null) {
			cleanCountriesSubMenu();
			// the user's own country is preselected when listed, otherwise "WORLD WIDE"
			String countryName = "WORLD WIDE";
			// The user's country is matched ignoring case; if it is not in the list, "WORLD WIDE"
			// stays selected, and with no matching entry at all no list load starts here.
			String identityCountryName = ZangiEngine2.getInstance().getConnectionService()
					.getString("IDENTITY_COUNTRY_NAME.com.beint.zangj.core.c.b", "");
			for (String name : countryes) {
				if (name.toLowerCase().equals(identityCountryName.toLowerCase())) {
					countryName = name;
				}
			}
			// Ids run from 0 in list order; every entry equal, ignoring case, to the chosen name
			// is checked and starts a load.
			int id = 0;
			for (String name : countryes) {
				if (name.toLowerCase().equals(countryName.toLowerCase())) {
					addCountriesSubMenu(id, name, true);
					ZangiEngine2.getInstance().getConnectionService().putString(FeatureFlags.STICKER_COUNTRY_CODE, countryName.toUpperCase());
					downloadList(countryName.toUpperCase());
					id++;
				} else {
					addCountriesSubMenu(id, name, false);
					id++;
				}
			}
			SubMenu subM = mStickersMenu.getItem(0).getSubMenu();
			if (subM != null) {
				// An exclusive checkable group makes the countries behave like radio buttons, so
				// checking one unchecks the rest.
				subM.setGroupCheckable(0, true, true);
			}
		}
	}
}
