/*
 * Runs the four-page home screen, keeping a ViewPager and a TabLayout in step and switching the
 * toolbar title, the floating button and back-key handling to match the current page. Intents that
 * arrive in onCreate or onNewIntent can choose the start tab, jump to the in-call screen, or open
 * a chat or contact view over the tabs. Between onResume and onPause it listens for registration,
 * badge and login broadcasts. These drive the unread and missed-call badges and a delayed "waiting
 * for network" title. Between onStart and onStop it runs an in-app billing helper, which after a
 * successful registration validates and consumes earlier purchases that were never consumed.
 */
package com.zalrebex.zangj.screens;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalrebex.zangj.AbstractZangiActivity;
import com.zalrebex.zangj.ContactsManager;
import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiMainApplication;
import com.zalrebex.zangj.adapter.TabsPagerAdapter;
import com.zalrebex.zangj.billing.utils.IabHelper;
import com.zalrebex.zangj.billing.utils.IabResult;
import com.zalrebex.zangj.billing.utils.Inventory;
import com.zalrebex.zangj.billing.utils.Purchase;
import com.zalrebex.zangj.billing.utils.SkuDetails;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PrefKeys;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangj.core.manager.ProfileStore;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.navigation.NavigationType;
import com.zalrebex.zangj.extended.BadgeView;
import com.zalrebex.zangj.extended.ScrollingFABBehavior;
import com.zalrebex.zangj.interfaces.MainMenuHost;
import com.zalrebex.zangj.interfaces.MenuListener;
import com.zalrebex.zangj.screens.contacts.ChatFragment;
import com.zalrebex.zangj.screens.contacts.ContactsScreen;
import com.zalrebex.zangj.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangj.screens.recent.CallListScreen;
import com.zalrebex.zangj.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangj.screens.sms.ConversationFragment;
import com.zalrebex.zangj.screens.sms.ConversationScreen;
import com.zalrebex.zangj.screens.sms.TakePhotoActivity;
import com.zalrebex.zangj.screens.sms.gallery.ZangiFileGalleryActivity;
import com.zalrebex.zangj.screens.widget.MenuPanelController;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppModeNotifierActivity implements MainMenuHost {

    /**
     * Public and static so other code can reach the tabs. It is assigned in setupTabsWithBadge, so
     * it stays null until the first onCreate runs and afterwards refers to the tabs of the most
     * recently created instance.
     */
    public static TabLayout tabLayout;
    private static final String TAG = HomeActivity.class.getCanonicalName();
    private Toolbar toolbar;
    /**
     * Drives the selection menu bar (menu4home) that setVisibilityMenu shows in place of the
     * toolbar. Paging or pressing back clears its selection and brings the toolbar back.
     */
    private MenuPanelController mSelectedListener;
    private FloatingActionButton mFABButton;
    private View returnToCall;
    private BroadcastReceiver mSignallingBroadcastReceiver;
    private ActionBar actionBar;
    private View menu4home;
    /**
     * String resource id of the tab title last chosen by setBarTitleByTab; connectionStatusChanged
     * puts it back once the connection returns.
     */
    private int title;
    private AppBarLayout appbarLayout;
    private CoordinatorLayout rootLayout;
    private AppBarLayout.Behavior behavior;
    private IabHelper iabHelper;
    private BroadcastReceiver loginSuccess;
    private BadgeView recentBadge;
    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver mSMSReceiver;
    private ViewPager viewPager;
    private TabsPagerAdapter mTabsAdapter;
    private BadgeView smsBadge;
    /**
     * Weak, so this static reference does not keep a destroyed activity alive. It is set at the
     * end of onCreate and cleared in onDestroy, so getInstance can return null outside that span
     * or after garbage collection.
     */
    private static WeakReference<HomeActivity> thisWeak = new WeakReference<HomeActivity>(null);
    /**
     * Written only by the billing setup callback; queryIab and destroyIab act on iabHelper only
     * while it is true.
     */
    private Boolean iabStarted = false;
    /**
     * Product ids that initIab refills on every start. queryIab asks the store about these and
     * fills skudLst with the details it finds, which validatePurchase then searches for price and
     * currency.
     */
    List<String> skus = new ArrayList<String>();
    List<SkuDetails> skudLst = new ArrayList<SkuDetails>();
    /**
     * Connection state as last reported to connectionStatusChanged. It starts true, so a first
     * "connected" report changes no title.
     */
    private Boolean isNetwork = true;

    /**
     * Synchronized with setInstance so a reader gets the latest reference; callers must handle
     * null.
     */
    public static synchronized HomeActivity getInstance() {
        return thisWeak.get();
    }

    public static synchronized void setInstance(HomeActivity context) {
        thisWeak = new WeakReference<HomeActivity>(context);
    }

    /**
     * The FAB action follows the current page. Page 0 opens the contacts to choose whom a new conversation is with, after clearing the
     * current one, 1 opens the dialer, and 2 adds a contact. Page 3 has no action; the button is
     * hidden there.
     */
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (viewPager.getCurrentItem()) {
                case 0:
                    ZangiEngine.getInstance().getMessagingService().setCurrentConversation((Conversation)null);
                    Bundle bundle = new Bundle();

                    bundle.putSerializable("FOR_WHICH_SCREEN", ContactsScreen.ChatMode.SINGLE_CHAT);
                    getScreenService().openScreen(ContactsScreen.class,bundle);
                    break;
                case 1:
                    startActivity(new Intent(HomeActivity.this, ScreenDialerActivity.class));
                    break;
                case 2:
                    AbstractZangiActivity.startAddContactActivity(HomeActivity.this, "", "");
                    break;
            }
        }
    };


    /**
     * Handles only the back key here; returning true consumes it, and everything else goes to the
     * superclass. An active call takes priority over page state. Then the current page may undo
     * one piece of transient state per press: on page 0 a menu selection is cleared before an
     * expanded search is collapsed. Page 3 adds nothing of its own.
     */
    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AVSession.hasActiveSession()) {
                getScreenService().showInCallScreen();
                return true;
            }
            switch (viewPager.getCurrentItem()) {
                case 0:
                    ConversationScreen conversation = (ConversationScreen) mTabsAdapter.getFragment(0);
                    if (mSelectedListener.hasSelection()) {
                        mSelectedListener.clearSelection();
                        this.setVisibilityToolbar();
                        return true;
                    }
                    // A null fragment, a search that is not expanded, or a false from
                    // collapseSearch lets the key fall through to the superclass.
                    if (conversation != null) {
                        if (conversation.isSearchExpanded()) {
                            if (conversation.collapseSearch()) {
                                return true;
                            }
                        }
                    }
                    break;
                case 1:
                    CallListScreen calltScreen = (CallListScreen) mTabsAdapter.getFragment(1);
                    if (calltScreen != null) {
                        if (calltScreen.isSearchExpanded()) {
                            if (calltScreen.collapseSearch()) {
                                return true;
                            }
                        }
                    }
                    break;
                case 2:
                    ContactsScreen contsScreen = (ContactsScreen) mTabsAdapter.getFragment(2);
                    if (contsScreen != null) {
                        if (contsScreen.isInEditMode()) {
                            if (contsScreen.exitEditMode()) {
                                return true;
                            }
                        }
                    }
                    break;
                case 3:
                    MoreSettingsFragment moreSettingsFragment = (MoreSettingsFragment) mTabsAdapter.getFragment(3);
                    break;
            }
        }

        return super.processKeyDown(keyCode, event);
    }

    /**
     * When the request with code 1006 completes, whatever the grant results, broadcasts tell the
     * contact list and the image cache to refresh.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1006: {
                sendBroadcast(new Intent("com.zalrebex.zangj.updateContactListUI"));
                sendBroadcast(new Intent("com.zalrebex.zangj.updateImageCache"));
                break;
            }
        }
    }


    /**
     * The order matters: preferences are written first, then the layout is inflated according to
     * API level. The toolbar becomes the action bar before the first title is set, checkCalling
     * may rewrite the stored tab before setupTabsWithBadge reads it, and the instance is published
     * last.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The check only avoids a write when the language-change flag is already false; it runs
        // before super.onCreate.
        if (ZangiEngine.getInstance().getConfigurationService().getBoolean(FeatureFlags.IS_LANGUAGE_CHANGE, false)) {
            ZangiEngine.getInstance().getConfigurationService().putBoolean(FeatureFlags.IS_LANGUAGE_CHANGE, false, true);
        }
        super.onCreate(savedInstanceState);
        // Stores a quarter of the stored screen width. If no width is stored the default 0 gives
        // 0; a stored width of 1080 gives 270.
        getConfigurationService().putInt("STICKER_ROW_WIDHT.com.beint.zangj.core.c.b", getConfigurationService().getInt("SCREEN_WIDHT.com.beint.zangj.core.c.b", 0) / 4);
        // Same pattern: forces SHOW_STATUS_ICON to false, writing only when it reads true, which
        // is also the default when the flag is absent.
        if (getConfigurationService().getBoolean(FeatureFlags.SHOW_STATUS_ICON, true)) {
            getConfigurationService().putBoolean(FeatureFlags.SHOW_STATUS_ICON, false, true);
        }

        // NUMPAD_ACTION is false while page 0 is shown; onTabSelected sets it true on every other
        // tab.
        getConfigurationService().putBoolean(FeatureFlags.NUMPAD_ACTION, false, true);

        // The display size is computed once; 0 means it has not been stored yet.
        if (getConfigurationService().getInt(PrefKeys.DISPLAY_SIZE, 0) == 0) {
            getConfigurationService().putInt(PrefKeys.DISPLAY_SIZE , DimensionUtils.getDisplaySize(this), true);
        }

        // On API 21 and above the layout wraps the app bar in a CoordinatorLayout and draws under
        // the status bar. On older versions appbarLayout and rootLayout stay null, which makes
        // collapseToolbar and expandToolbar do nothing.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = (AppBarLayout) findViewById(R.id.layout_top);
            rootLayout = (CoordinatorLayout) findViewById(R.id.coordinator);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            setContentView(R.layout.home_activity);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        menu4home = (View) findViewById(R.id.linear_layout_menu_4_home);

        // Push the toolbar and the menu below the status bar
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            int statusBarHeight = getStatusBarHeight();
            // These casts assume the toolbar sits in a RelativeLayout and the menu bar in a
            // LinearLayout; a different parent in the layout throws ClassCastException.
            RelativeLayout.LayoutParams paramsRl = (RelativeLayout.LayoutParams) toolbar.getLayoutParams();
            paramsRl.setMargins(0, statusBarHeight, 0, 0);
            toolbar.setLayoutParams(paramsRl);

            LinearLayout.LayoutParams paramsLL = (LinearLayout.LayoutParams) menu4home.getLayoutParams();
            paramsLL.setMargins(0, statusBarHeight, 0, 0);
            menu4home.setLayoutParams(paramsLL);
        }

        mSelectedListener = new MenuPanelController(menu4home, this);
        mFABButton = (FloatingActionButton) findViewById(R.id.fabButton);
        mFABButton.setOnClickListener(fabClickLisnener);
        returnToCall = findViewById(R.id.return_to_call_tv);

        // Tapping the banner goes back to the call and hides the banner; returnToCallSetVisibility
        // also hides it once no session remains.
        returnToCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeActivity.this.getScreenService().showInCallScreen();
                returnToCall.setVisibility(View.GONE);
            }
        });

        // This is the only place the banner is made visible: when an AVSession is already active
        // at creation.
        if (AVSession.hasActiveSession()) {
            returnToCall.setVisibility(View.VISIBLE);
        }

        // The toolbar has to be the support action bar before setBarTitleByTab runs, because that
        // method reads getSupportActionBar and does nothing when it is null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setBarTitleByTab(0);

        // Runs before setupTabsWithBadge, so a tab position it stores for a notification intent is
        // the one the pager opens on. It may also finish this activity when a call screen instance
        // exists.
        checkCalling(getIntent());

        setupTabsWithBadge();
        notifyUnreadMessages();
        showFreeMinutes();

        // First-run block: runs while "continue" is unset or the first-login flag is on.
        // showFreeMinutes, called just above, clears IS_FROM_FIRST_LOGIN under this same
        // condition.
        if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            // Arriving straight from login opens the contacts page (index 2). Below Android M,
            // Google Play services availability is also checked, and the library's error dialog is
            // shown with request code 69 when the result is not SUCCESS.
            if (MainZangiActivity.getArguments().getBoolean("com.zalrebex.zangj.fromLogin", false)) {
                viewPager.setCurrentItem(2);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
                    int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (available != ConnectionResult.SUCCESS) {
                        GooglePlayServicesUtil.getErrorDialog(available, this, 69).show();
                    }
                }
            }

            // "continue" is stored only if signalling is already registered, and otherwise may be
            // set later by the loginSuccess receiver. "isRegistred" is written in either case.
            if (getSignallingService().isRegistered()) {
                getConfigurationService().putBoolean("continue", true, true);
            }
            getConfigurationService().putBoolean("isRegistred", true, true);
        }
        // A new user's REGISTRATION_OK may have come before this screen listened for it.
        if (getSignallingService().isRegistered()) {
            getContactService().syncContacts();
        }
        // Navigation extras in the launch intent open a chat or contact view over the tabs.
        if (getIntent().getExtras() != null) {
            SwitchScreenIfNeeded(getIntent().getExtras());
        }
        if(getIntent() != null) {
            missedCallChecker(getIntent());
        }
        // Published last, after the views and tabs exist.
        setInstance(this);
    }

    /**
     * Acts only on a bundle whose NAVIGATION_TYPE extra holds a NavigationType. A null bundle, a
     * missing key or a null value does nothing, and other enum values fall through the switch.
     */
    private void SwitchScreenIfNeeded(Bundle bundle) {
        if (bundle == null || !bundle.containsKey("com.zalrebex.zangj.NAVIGATION_TYPE"))
            return;

        NavigationType showType = (NavigationType) bundle.get("com.zalrebex.zangj.NAVIGATION_TYPE");
        if (showType == null)
            return;

        switch (showType) {
            // Turns off contact selection and pops the top back-stack entry. It then slides a
            // fresh ChatFragment into the drawer_layout container and records it on the back
            // stack, so back removes it. The fragment's tag is still null when read because it has
            // not been added yet, so the back-stack entry is unnamed.
            case SHOW_CONTACT:
                ContactsManager.Instance.setSelectionEnabled(false);

                getSupportFragmentManager().popBackStack();
                ChatFragment chatFragment = new ChatFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.to_top_short, 0);
                fragmentTransaction.replace(R.id.drawer_layout, chatFragment).addToBackStack(chatFragment.getTag()).commit();
                break;
            // If ScreenHolder holds an activity, that activity is finished along with any open
            // photo or gallery screen. Then ConversationActivity is started with the same extras;
            // SINGLE_TOP reuses an instance already on top instead of stacking a second one.
            case SHOW_CHAT:
                Intent conversationIntent = new Intent(this, ConversationActivity.class);
                if (ScreenHolder.ActivityHolder.getActivity() != null) {
                    ScreenHolder.ActivityHolder.getActivity().finish();
                    if (TakePhotoActivity.getInstance() != null) {
                        TakePhotoActivity.getInstance().finish();
                    }
                    ZangiFileGalleryActivity.finishInstance();
                }

                conversationIntent.putExtras(bundle);
                conversationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(conversationIntent);
                break;
        }
    }

    /**
     * Pages and tabs are linked only by index, so the order of these addTab calls must match the
     * adapter's page order: 0 messages, 1 recent, 2 contacts, 3 the last page. The link runs both
     * ways. TabLayoutOnPageChangeListener selects the tab after a swipe, and onTabSelected moves
     * the pager after a tap.
     */
    private void setupTabsWithBadge() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_messages).setIcon(R.drawable.tab_messages));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_recent).setIcon(R.drawable.tab_recent));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_contacts).setIcon(R.drawable.tab_contacts_ind));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_proffile).setIcon(R.drawable.tab_proffile));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Both values are zero once the pager has settled exactly on a page. At that point
                // a selection made on the previous page is dropped and the toolbar is restored.
                if (positionOffset == 0.0 && positionOffsetPixels == 0) {
                    HomeActivity.this.mSelectedListener.clearSelection();
                    setVisibilityToolbar();
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The adapter is told the tab count, which is four here.
        mTabsAdapter = new TabsPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mTabsAdapter);
        // A limit of 4 covers all three other pages, so no page fragment is destroyed when it
        // scrolls off screen.
        viewPager.setOffscreenPageLimit(4);

        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        // Starts on the tab position saved in the shared arguments bundle, which checkCalling or
        // an earlier onPause may have written; the default is 0.
        int tabPosition = MainZangiActivity.getArguments().getInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 0);
        viewPager.setCurrentItem(tabPosition);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab change re-expands the app bar and brings the floating button back
                // before the title and button icon follow the new tab. The position is saved so
                // that showFABButton and setMissedBadge can read it.
                HomeActivity.this.expandToolbar();
                ScrollingFABBehavior.animateFab(mFABButton, -1);
                final int position = tab.getPosition();
                HomeActivity.this.setBarTitleByTab(position);
                HomeActivity.this.setFABButtonByTab(position);
                viewPager.setCurrentItem(tab.getPosition());
                MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", (position));

                // Opening the recent tab counts missed calls as seen. The counter goes to 0 and
                // the launcher badge is refreshed. setMissedBadge then hides the tab badge, moves
                // the pager to the position 1 just saved, and cancels the missed-call
                // notification.
                if (position == 1) {
                    HomeActivity.this.getConfigurationService().putInt(FeatureFlags.MISSED_CALLS_TITLE, 0);
                    ZangiMainApplication.setAppIconBadge(HomeActivity.this);
                    setMissedBadge();
                }
                if (position == 2) {
                    HomeActivity.this.getContactService().refreshContacts();
                }
                if(position == 3)
                    HomeActivity.this.getConfigurationService().putBoolean(FeatureFlags.NUMPAD_ACTION, true, true);
                // NUMPAD_ACTION ends up true on tabs 1 to 3 and false on tab 0; the write for
                // position 3 just above stores the same value.
                if(position != 0)
                    HomeActivity.this.getConfigurationService().putBoolean(FeatureFlags.NUMPAD_ACTION, true, true);
                else
                    HomeActivity.this.getConfigurationService().putBoolean(FeatureFlags.NUMPAD_ACTION, false, true);
            }

            // Leaving page 0 while it has a selection restores the toolbar; onPageScrolled clears
            // the selection itself once the pager settles. Leaving the recent tab clears missed
            // calls that arrived while it was shown, the same way selecting it does.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int position = tab.getPosition();

                if (position == 0) {
                    if (mSelectedListener.hasSelection()) {
                        setVisibilityToolbar();
                    }
                }
                if (position == 1) {
                    if (HomeActivity.this.getConfigurationService().getInt(FeatureFlags.MISSED_CALLS_TITLE, 0) > 0) {
                        HomeActivity.this.getConfigurationService().putInt(FeatureFlags.MISSED_CALLS_TITLE, 0);
                        ZangiMainApplication.setAppIconBadge(HomeActivity.this);
                        setMissedBadge();
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });


        // A BadgeView that fails to build stays null, and setMissedBadge and setMessagesBadge then
        // skip it. recentBadge is given 1 and smsBadge 0, the positions of the recent and messages
        // tabs.
        try {
            recentBadge = new BadgeView(this, tabLayout, 1);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        try {
            smsBadge = new BadgeView(this, tabLayout, 0);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Billing lives between onStart and onStop: a new helper is created on every start and
     * released on every stop.
     */
    @Override
    protected void onStart() {
        initIab();
        super.onStart();
    }

    @Override
    protected void onStop() {
        // A failure while disposing is only printed, so super.onStop still runs.
        try {
            destroyIab();
        } catch (IabHelper.IabException e) {
            ThrowableExtension.printStackTrace(e);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HomeActivity.setInstance(null);
    }

    /**
     * On Lollipop and newer, this restores the status bar colour and reinstalls the toolbar as the
     * action bar before leaving. Contact selection is reset on every version.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            setSupportActionBar(toolbar);
        }
        ContactsManager.Instance.resetSelection();
        super.onBackPressed();
    }

    /**
     * Disposes the helper only if its setup succeeded, but drops the reference whenever billing is
     * enabled, so queryIab does nothing until the next initIab.
     */
    private void destroyIab() throws IabHelper.IabException {
        if (FeatureFlags.IN_APP_BILLING_ENABLED) {
            if (iabHelper != null) {
                if (iabStarted) {
                    iabHelper.dispose();
                    iabStarted = false;
                }
            }
            iabHelper = null;
        }
    }

    /**
     * Runs the same intent checks as onCreate when this instance is relaunched. A tab position
     * stored by checkCalling is not applied to the pager here. The onResume that follows calls
     * setMissedBadge, which moves the pager to that position when there are no missed calls.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null) {
            missedCallChecker(intent);
        }
        Logger.debug(TAG, "!!!!!onNewIntent=" + intent);
        checkCalling(intent);
        SwitchScreenIfNeeded(intent.getExtras());
    }

    /**
     * At most one receiver is registered at a time: the null check guards it, and
     * deinitSignallingReceiver in onPause undoes it. Every listed event except REGISTRATION_OK
     * reports the connection as down. REGISTRATION_OK reports it up, resyncs contacts, refreshes
     * the user's own profile or avatar, and then queries billing.
     */
    private void initSignallingReceiver() {
        if (mSignallingBroadcastReceiver == null) {
            mSignallingBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED".equals(intent.getAction())) {
                        ZangiRegistrationEventArgs regArgs = intent.getParcelableExtra(ZangiEventArgs.EXTRA_ARGS);
                        if (regArgs == null) {
                            Logger.error(TAG, "Invalid event args");
                            return;
                        }

                        Logger.debug(TAG,"Home Signal Receive "+regArgs.getEventType()+"!!!!!!!!!!");
                        switch (regArgs.getEventType()) {
                            case REGISTRATION_INPROGRESS:
                            case UNREGISTRATION_INPROGRESS:
                                connectionStatusChanged(false);
                                break;
                            case UNREGISTRATION_NOK:
                            case UNREGISTRATION_OK:
                                connectionStatusChanged(false);
                                break;
                            case REGISTRATION_OK:
                                connectionStatusChanged(true);
                                getContactService().syncContacts();
                                String zangiNumber = ContactUtils.getUserIdentifier();
                                ProfileStore user = ZangiEngine.getInstance().getProfileStore();
                                Profile zangiUser = user.getProfile(zangiNumber);
                                // With no cached profile, the profile is requested. Otherwise the
                                // avatar is downloaded when the state is 1, or when no local
                                // avatar exists and the state is 5 or 2; any other state leaves it
                                // alone.
                                if (zangiUser == null) {
                                    user.requestProfile(zangiNumber);
                                } else {
                                    if (zangiUser.getState() == 1) {
                                        user.downloadProfileFile(zangiUser, zangiNumber, "avatar");
                                    } else {
                                        if (!user.hasAvatar(zangiNumber, true)) {
                                            if (zangiUser.getState() == 5 || zangiUser.getState() == 2) {
                                                user.downloadProfileFile(zangiUser, zangiNumber, "avatar");
                                            }
                                        }
                                    }
                                }
                                // Billing errors are only logged, so they cannot break the
                                // receiver. queryIab does nothing until the helper's setup has
                                // succeeded.
                                try {
                                    queryIab();
                                } catch (Exception e) {
                                    Logger.error(TAG, e.getMessage());
                                }
                                break;
                            case REGISTRATION_NOK:
                                connectionStatusChanged(false);
                                break;
                            case CONNECTION_NOK:
                                connectionStatusChanged(false);
                                break;
                        }
                    }
                }
            };
            registerReceiver(mSignallingBroadcastReceiver, new IntentFilter("com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED"));
        }
    }

    private void deinitSignallingReceiver() {
        if (mSignallingBroadcastReceiver != null) {
            unregisterReceiver(mSignallingBroadcastReceiver);
            mSignallingBroadcastReceiver = null;
        }
    }

    /**
     * New receiver objects are built on each onResume, so the ones registered there are exactly
     * the ones unregistered in the next onPause.
     */
    private void initBroadcastRecvs() {
        mMissedCallReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };
        mSMSReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                setMessagesBadge();

            }
        };
        // When the first-run condition still holds and the login flag is set in the shared
        // arguments, this stores "continue" as true and clears IS_FROM_FIRST_LOGIN.
        loginSuccess = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (!HomeActivity.this.getConfigurationService().getBoolean("continue", false) || HomeActivity.this.getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
                    if (MainZangiActivity.getArguments().getBoolean("com.zalrebex.zangj.fromLogin", false)) {
                        HomeActivity.this.getConfigurationService().putBoolean("continue", true, true);
                        HomeActivity.this.getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
            }
        };
    }

    /**
     * Each call here is matched in unRegisterBroadcastRecvs. Unregistering a receiver that was
     * never registered throws IllegalArgumentException, so both methods stay paired with onResume
     * and onPause.
     */
    private void registerBroadcastRecvs() {
        registerReceiver(mSMSReceiver, new IntentFilter("com.zalrebex.zangj.ScreenTabSms.badge"));
        registerReceiver(mMissedCallReceiver, new IntentFilter("com.zalrebex.zangj.ScreenRecent.badge"));
        registerReceiver(loginSuccess, new IntentFilter("com.zalrebex.zangj.LOGIN_SUCCESS"));
    }

    private void unRegisterBroadcastRecvs() {
        unregisterReceiver(mSMSReceiver);
        unregisterReceiver(mMissedCallReceiver);
        unregisterReceiver(loginSuccess);
    }


    /**
     * Only clears IS_FROM_FIRST_LOGIN, and only while "continue" is unset or that flag is on.
     */
    public void showFreeMinutes() {
        if (!getConfigurationService().getBoolean("continue", false) || getConfigurationService().getBoolean("IS_FROM_FIRST_LOGIN", false)) {
            getConfigurationService().putBoolean("IS_FROM_FIRST_LOGIN", false, true);
        }
    }

    /**
     * Asks listeners of the messages-badge action to refresh. This activity's own mSMSReceiver is
     * registered only in onResume, which also calls setMessagesBadge directly.
     */
    private void notifyUnreadMessages() {
        sendBroadcast(new Intent("com.zalrebex.zangj.ScreenTabSms.badge"));
    }

    /**
     * Reads the ZANGI_ACTION extra, with -1 meaning absent. Any present value while a
     * CallingFragmentActivity instance exists finishes this screen and shows the in-call screen.
     * Otherwise 7 stores tab 1 and broadcasts the recent-badge action, and 3 stores tab 2. The
     * stored position is read when the tabs are set up, or later by setMissedBadge.
     */
    private void checkCalling(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            if (CallingFragmentActivity.getInstance() != null && intent.getIntExtra(FeatureFlags.ZANGI_ACTION, -1) != -1) {
                finish();
                getScreenService().showInCallScreen();
            } else if (7 == intent.getIntExtra(FeatureFlags.ZANGI_ACTION, -1)) {
                Logger.debug(TAG, "!!!!!Missed notification");
                MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 1);
                ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.zangj.ScreenRecent.badge"));
            } else if (3 == intent.getIntExtra(FeatureFlags.ZANGI_ACTION, -1)) {
                MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 2);
            }
        }
    }


    /**
     * Undoes the registrations made in onResume and saves the visible page, so the same tab comes
     * back later through the shared arguments.
     */
    @Override
    protected void onPause() {
        super.onPause();
        deinitSignallingReceiver();
        MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        unRegisterBroadcastRecvs();
    }

    /**
     * Badges are refreshed directly because broadcasts sent while paused were not received. The
     * current registration state drives the title: if not registered, the delayed waiting title is
     * scheduled; if registered, the tab title is restored only if the connection had been down.
     * While FROM_CALL_ACTIVITY stays set, every resume opens the dialer.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initSignallingReceiver();
        setMessagesBadge();
        setMissedBadge();

        if (!getSignallingService().isRegistered()) {
            connectionStatusChanged(false);
        } else {
            connectionStatusChanged(true);
        }
        ZangiMainApplication.setAppIconBadge(this);
        initBroadcastRecvs();
        registerBroadcastRecvs();
        Logger.debug("TAG", "Screen Home Resume!!!!!");
        getMessagingService().setCurrentConversation((Conversation) null);
        if (HomeActivity.this.getConfigurationService().getBoolean("FROM_CALL_ACTIVITY", false)) {
            startActivity(new Intent(this, ScreenDialerActivity.class));
        }
    }

    /**
     * An intent carrying CURRENT_TAB_POSITION 2 moves the pager to page 1 and notifies the
     * adapter; a missing extra reads as 0 and changes nothing. Removing the extra from getIntent()
     * keeps a later check of that intent from switching again.
     */
    private void missedCallChecker(Intent intent){
        if(intent.getIntExtra("com.zalrebex.zangj.CURRENT_TAB_POSITION" , 0) == 2) {
            viewPager.setCurrentItem(1);
            mTabsAdapter.notifyDataSetChanged();
            getIntent().removeExtra("com.zalrebex.zangj.CURRENT_TAB_POSITION");
        }
    }

    /**
     * Shows the unread count from storage, for example 3 as "3", with a pop animation; a count of
     * zero or below hides the badge.
     */
    private void setMessagesBadge() {
        if (smsBadge != null) {
            int count = getStorageService().getUnreadCount();
            if (count > 0) {
                smsBadge.setText(Integer.toString(count));
                // Two-stage pop about the badge centre: the badge scales from 0 to 1.2 times its
                // size over 300 ms, then from 1.2 back to 1 over 150 ms, and both stages are
                // passed to show as a pair.
                ScaleAnimation anim = new ScaleAnimation(0, 1.2f, 0, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
                ScaleAnimation anim2 = new ScaleAnimation(1.2f, 1, 1.2f, 1, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
                anim.setFillAfter(false);
                anim.setDuration(300);
                anim2.setDuration(150);
                smsBadge.show(anim, anim2);
            } else {
                smsBadge.hide();
            }
        }
    }

    /**
     * The count is the stored MISSED_CALLS_TITLE value. A positive count is shown on the badge.
     * Exactly 0 hides the badge, returns the pager to the stored tab and cancels the missed-call
     * notification. A negative value changes nothing, and nothing happens before viewPager exists.
     */
    private void setMissedBadge() {
        if (recentBadge != null) {
            int count = getConfigurationService().getInt(FeatureFlags.MISSED_CALLS_TITLE, 0);

            if (viewPager != null) {
                if (count > 0) {
                    recentBadge.setText(Integer.toString(count));
                    ScaleAnimation anim = new ScaleAnimation(0, 1.2f, 0, 1.2f, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
                    ScaleAnimation anim2 = new ScaleAnimation(1.2f, 1, 1.2f, 1, ScaleAnimation.RELATIVE_TO_SELF, .5f, ScaleAnimation.RELATIVE_TO_SELF, .5f);
                    anim.setFillAfter(false);
                    anim.setDuration(300);
                    anim2.setDuration(150);
                    recentBadge.show(anim, anim2);
                }
                if (count == 0) {
                    recentBadge.hide();
                    // onResume calls this method too, so a resume with no missed calls also moves
                    // the pager to the stored tab, usually the one saved in onPause.
                    viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 0));
                    getEngine().cancelMissedCallNotification();
                }
            }
        }
    }

    public void hideFABButton() {
        mFABButton.setVisibility(View.GONE);
    }

    /**
     * Keeps the button hidden on the last tab, as setFABButtonByTab does, but decides by the
     * stored tab position rather than the pager's current item.
     */
    public void showFABButton() {
        if (MainZangiActivity.getArguments().getInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 0) == 3)
            mFABButton.setVisibility(View.GONE);
        else
            mFABButton.setVisibility(View.VISIBLE);
    }

    /**
     * The icon and visibility follow the tab; any index outside 0 to 3 gets the tab 0 look.
     */
    public void setFABButtonByTab(int tabIndex) {
        switch (tabIndex) {
            case 0:
                mFABButton.setImageResource(R.drawable.new_message_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                mFABButton.setImageResource(R.drawable.numpad_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                mFABButton.setImageResource(R.drawable.add_contact_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                mFABButton.setVisibility(View.GONE);
                break;
            default:
                mFABButton.setImageResource(R.drawable.new_message_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Also stores the action bar and the chosen title in fields that connectionStatusChanged uses.
     * Without an action bar the title field is left unchanged.
     */
    public void setBarTitleByTab(int tabIndex) {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            switch (tabIndex) {
                case 0:
                    title = R.string.indicator_messages;
                    break;
                case 1:
                    title = R.string.indicator_recent;
                    break;
                case 2:
                    title = R.string.indicator_contacts;
                    break;
                case 3:
                    title = R.string.data_transfer_settings;
                    break;
                default:
                    title = R.string.titel_zangi;
                    break;
            }
            // Keep the "waiting for network" title until the connection is back
            if (!getResources().getString(R.string.waiting_network).equals(actionBar.getTitle())) {
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Collapses the app bar by sending a fast upward fling (velocity 10000, marked consumed)
     * through its CoordinatorLayout behaviour; expandToolbar sends -10000, unconsumed, to open it.
     * Only the API 21 layout has an app bar, so older devices do nothing.
     */
    public void collapseToolbar() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && appbarLayout != null) {
            behavior = ((AppBarLayout.Behavior) (((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior()));
            if (behavior != null) {
                behavior.onNestedFling(rootLayout, appbarLayout, null, 0, 10000, true);
            }
        }
    }

    public void expandToolbar() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && appbarLayout != null) {
            behavior = ((AppBarLayout.Behavior) (((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior()));
            if (behavior != null) {
                behavior.onNestedFling(rootLayout, appbarLayout, null, 0, -10000, false);
            }
        }
    }

    /**
     * Empties both product lists and adds four consumable product ids, then starts the helper's
     * asynchronous setup with the public key from FeatureFlags. iabStarted stays false until the
     * setup callback reports success, so a REGISTRATION_OK that arrives earlier skips the query.
     */
    private void initIab() {
        if (FeatureFlags.IN_APP_BILLING_ENABLED) {
            skus.clear();
            skudLst.clear();
            skus.add("zangi.inapp.consumable_0");
            skus.add("zangi.inapp.consumable_1");
            skus.add("zangi.inapp.consumable_2");
            skus.add("zangi.inapp.consumable_3");
            String publicKey = FeatureFlags.ENCODED_PUBLIC_KEY;
            iabHelper = new IabHelper(this, publicKey);
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        Logger.error(TAG, "Problem setting up In-app Billing: " + result);
                        iabStarted = false;
                    } else {
                        iabStarted = true;
                    }
                }
            });
        }
    }

    /**
     * Asks the store asynchronously for the details and owned purchases of every product id. For
     * each id, its details (when present) are added to skudLst before its owned purchase is
     * validated, so validatePurchase can find the price and currency.
     */
    private void queryIab() throws IabHelper.IabException {
        if (iabHelper != null && iabStarted && this != null) {
            Logger.debug(TAG, "Iab setup successful");
            iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                    if (result.isFailure()) {
                        Logger.error(TAG, "Query inventory error: " + result);
                    } else {
                        for (int i = 0; i < skus.size(); i++) {
                            SkuDetails det = inventory.getSkuDetails(skus.get(i));
                            if (det != null) {
                                skudLst.add(det);
                            }
                            // Purchases that were never consumed are validated and consumed now
                            if (inventory.hasPurchase(skus.get(i))) {
                                Purchase purchase = inventory.getPurchase(skus.get(i));
                                try {
                                    validatePurchase(purchase, false);
                                } catch (IabHelper.IabException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                                Logger.debug(TAG, "has not consumed prods");

                            }

                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up the cached details for the purchase's product; without them, price and currency go
     * to the server as null. Any exception leaves the response null, which is logged as no
     * connection. Only an OK answer leads to a toast, a balance-request broadcast and an
     * asynchronous consume whose result is ignored. A purchase not confirmed stays unconsumed, so
     * the next query offers it again.
     */
    private void validatePurchase(Purchase purchase, boolean notify) throws IabHelper.IabException {
        if (purchase != null) {
            SkuDetails detail = null;
            for (int j = 0; j < skudLst.size(); j++) {
                if (purchase.getSku().equals(skudLst.get(j).getSku())) {
                    detail = skudLst.get(j);
                    break;
                }
            }

            String price = null;
            String currencyCode = null;

            if (detail != null) {
                price = String.valueOf(detail.getPrice());
                currencyCode = detail.getCurrencyCode();
            }

            String packageName = getPackageName();
            String productId = purchase.getSku();
            String purchaseToken = purchase.getToken();

            ServiceResult<Boolean> response = null;
            try {
                response = ZangiHttpClient.getInstance().verifyAndroidPurchase(packageName, productId, purchaseToken, price, currencyCode);
            } catch (Exception e) {
                Logger.error(TAG, "Error" + e.getMessage());
            }

            if (response != null) {
                if (response.isOk()) {
                    BaseScreenFragment.showToastResource(this, R.string.iab_purchase_earlier_purchase);
                    sendBroadcast(new Intent("com.zalrebex.zangj.GET_BALANCE_REQUEST"));
                    iabHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                        }
                    });
                    Logger.debug(TAG, "purchase validated successfully");
                } else {
                    Logger.debug(TAG, "!!!! purchase NOT validated successfully");
                }
            } else {
                Logger.debug(TAG, "no connection");
            }
        }
    }

    /**
     * Swaps the toolbar for the selection menu bar; setVisibilityToolbar swaps them back, so
     * exactly one of the two is visible after either call.
     */
    @Override
    public void setVisibilityMenu() {
        menu4home.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.GONE);
    }

    @Override
    public void setVisibilityToolbar() {
        toolbar.setVisibility(View.VISIBLE);
        menu4home.setVisibility(View.GONE);
    }

    @Override
    public MenuListener getMenuListener() {
        return mSelectedListener;
    }

    /**
     * Hides the banner once no AVSession remains; only onCreate ever shows it.
     */
    public void returnToCallSetVisibility() {
        if (AVSession.getSessionCount() <= 0) {
            returnToCall.setVisibility(View.GONE);
        }
    }

    /**
     * Going down marks the state at once but changes the title only 7000 ms later, and only if the
     * connection is still down; each down report posts its own delayed check. Example: down at 0
     * s, then up at 3 s, sets the saved tab title again, and the check at 7 s finds isNetwork true
     * and does nothing. Coming up sets the title only on a change from down to up.
     */
    void connectionStatusChanged(Boolean status) {
        if (status) {
            if (!isNetwork) {
                isNetwork = true;
                if (actionBar != null) {
                    actionBar.setTitle(title);
                }
            }
        } else {
            isNetwork = false;
            // Show the "waiting for network" title only if the connection stays down for a while
            ZangiMainApplication.getMainHandler().postDelayed(new Runnable() {
                public void run() {
                    if (!HomeActivity.this.isNetwork && actionBar != null) {
                        actionBar.setTitle(R.string.waiting_network);
                    }
                }
            }, 7000);
        }
    }
}
