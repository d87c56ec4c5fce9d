/*
 * Runs the settings screens under Robolectric, each hosted the way the app opens it. The open
 * helper builds a BaseFragmentActivity whose intent names a fragment class, runs the main looper
 * so the fragment is attached, and returns the fragment found in the main layout. The next helper
 * takes the intent that the fragment's activity started. Each test taps a row, a switch or a menu
 * item, then checks the started intent, a value written to the configuration or account service,
 * or what the screen shows. Tests that depend on stored values write those values themselves
 * before opening the screen.
 */
package com.zalrebex.zangj.screens.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.zalrebex.zangj.BuyCreditActivity;
import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.WhyZangiFragmentActivity;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.screens.BaseFragmentActivity;
import com.zalrebex.zangj.screens.CaptureCameraActivity;
import com.zalrebex.zangj.screens.ProfileImageActivity;
import com.zalrebex.zangj.screens.RateShareInviteActivity;
import com.zalrebex.zangj.screens.camera.CameraFragment;
import com.zalrebex.zangj.screens.register.RegistrationActivity;
import com.zalrebex.zangj.screens.settings.callforwarding.CallForwardingFragment;
import com.zalrebex.zangj.screens.settings.more.settings.BlockListFragment;
import com.zalrebex.zangj.screens.settings.more.settings.FunctionalitySwitcherFragment;
import com.zalrebex.zangj.screens.settings.more.settings.LanguageFragment;
import com.zalrebex.zangj.screens.settings.more.settings.LowDataUsageFragment;
import com.zalrebex.zangj.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.zangj.screens.settings.more.settings.MyAccountFragment;
import com.zalrebex.zangj.screens.settings.more.settings.PrivacySettingsFragment;
import com.zalrebex.zangj.screens.settings.more.settings.ServerListFragment;
import com.zalrebex.zangj.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.zangj.screens.settings.more.settings.WebDeskFragment;
import com.zalrebex.zangj.screens.stikers.StickersTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The More tab and the settings screens (jobs G1-G15), the invite screen (F6), buying credit
 * (H1) and the sticker store (H2), each in the activity that the app opens it in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Hosts the fragment class in BaseFragmentActivity through the FragmentName extra. setup()
     * takes the activity through create, start and resume. Idling the main looper then runs any
     * posted fragment work, so the lookup in main_layout_general finds the attached fragment.
     */
    static Fragment open(Class<? extends Fragment> screen) {
        Intent intent = new Intent().putExtra("com.zalrebex.zangj.FragmentName", screen);
        BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    /**
     * Takes the intent from the activity's queue of started activities, so a second call yields
     * the following intent, or null when nothing more was started; the sticker store test relies
     * on that null.
     */
    static Intent next(Fragment fragment) {
        return Shadows.shadowOf(fragment.getActivity()).getNextStartedActivity();
    }

    @Test
    public void moreTabOpensPrivacySettings() {
        Fragment more = open(MoreSettingsFragment.class);
        more.getView().findViewById(R.id.privacy_container).performClick();
        // The row is checked by the fragment class named in the started intent, because settings
        // screens open through the same BaseFragmentActivity hosting that open() uses.
        assertEquals(PrivacySettingsFragment.class, next(more).getSerializableExtra("com.zalrebex.zangj.FragmentName"));
    }

    @Test
    public void myAccountPassCodeOpensPasswordReset() {
        Fragment account = open(MyAccountFragment.class);
        account.getView().findViewById(R.id.pass_code_container).performClick();
        Intent started = next(account);
        assertEquals(RegistrationActivity.class.getName(), started.getComponent().getClassName());
        // The registration screen is told which of its modes to show through this enum extra, here
        // the password reset.
        assertEquals(RegistrationActivity.RegistrationScreen.RESET_PASSWORD, started.getSerializableExtra("BUNDLE_REGISTRATION_ENUM_KEY"));
    }

    /** G2: the recent calls row opens the web login with the number less its calling code, and the password kept whole. */
    @Test
    public void myAccountRecentCallsOpenTheWebLogin() {
        // Trace: with username 37455000001 and calling code 374, the login is expected to carry
        // 55000001, the username with its leading code removed, while the code itself goes in the
        // country parameter.
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", "37455000001", true);
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_ZIP_CODE.com.beint.zangj.core.c.b", "374", true);
        // The password holds an ampersand, a space and a plus, which must be encoded in the URI
        // query; getQueryParameter decodes them, so an equal value shows that nothing was split or
        // altered on the way.
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", "a&b c+d", true);
        Fragment account = open(MyAccountFragment.class);
        account.getView().findViewById(R.id.my_recent_calls).performClick();
        android.net.Uri login = next(account).getData();
        assertEquals("55000001", login.getQueryParameter("username"));
        assertEquals("374", login.getQueryParameter("country"));
        assertEquals("a&b c+d", login.getQueryParameter("password"));
    }

    @Test
    public void signOutClearsTheAccount() throws InterruptedException {
        // The flag is stored as true first, and getBoolean's default below is true, so the false
        // it returns must have been written by the sign-out.
        ZangiEngine2.getInstance().getConfigurationService().putBoolean("continue", true, true);
        Fragment account = open(MyAccountFragment.class);
        account.getView().findViewById(R.id.sign_out_btn).performClick();
        // a support AlertDialog, which ShadowAlertDialog doesn't track
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // the account is cleared on AsyncTask's pool, then the app restarts on the main thread; the
        // engine's setUserJoin request may wait its full 20 seconds for an answer
        for (int i = 0; i < 300 && Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            // The loop allows up to 300 waits of 100 ms (30 s), which covers the 20 s engine wait
            // with room to spare. peek leaves the intent queued, so the get below still finds it.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(ZangiEngine2.getInstance().getConfigurationService().getBoolean("continue", true));
        // The restart is read from the application's queue rather than the fragment's, because the
        // app starts it from its own context after the account is cleared.
        assertEquals(MainZangiActivity.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyOpensTheBlockList() {
        Fragment privacy = open(PrivacySettingsFragment.class);
        privacy.getView().findViewById(R.id.block_list).performClick();
        assertEquals(BlockListFragment.class, next(privacy).getSerializableExtra("com.zalrebex.zangj.FragmentName"));
    }

    @Test
    public void lowDataUsageOnWifiIsStored() {
        Fragment lowData = open(LowDataUsageFragment.class);
        CompoundButton wifi = (CompoundButton) lowData.getView().findViewById(R.id.switch_wi_fi);
        // Flipping whatever the switch currently shows keeps the test independent of the stored
        // starting value; the switch's listener has to write the flag before setChecked returns.
        wifi.setChecked(!wifi.isChecked());
        assertEquals(wifi.isChecked(), ZangiEngine2.getInstance().getAccountService().getBoolean(FeatureFlags.LOW_BANDWIDTH_MODE_WIFI_KEY, false));
    }

    @Test
    public void languageListChecksTheChosenLanguage() {
        // French is stored first so that row 0, the system language, is not already the chosen one
        // before the click.
        ZangiEngine2.getInstance().getConfigurationService().setString(FeatureFlags.LANGUAGE_CODE, "fr");
        ListView languages = (ListView) open(LanguageFragment.class).getView();
        assertTrue(languages.getAdapter().getCount() > 1);
        // No view is passed, so the click handler must work from the position alone.
        languages.performItemClick(null, 0, 0); // the system language
        // A fresh screen is opened so the check mark comes from the stored choice, not from the
        // state of the first list.
        languages = (ListView) open(LanguageFragment.class).getView();
        assertEquals(android.view.View.VISIBLE, languages.getAdapter().getView(0, null, languages).findViewById(R.id.selected_icon).getVisibility());
    }

    @Test
    public void chosenServerIsStored() {
        Fragment servers = open(ServerListFragment.class);
        ListView list = (ListView) servers.getView().findViewById(R.id.server_list);
        // The third server in the list is chosen; the test expects its host to be stored under the
        // RTMP host key.
        list.performItemClick(null, 2, 2);
        assertEquals("zms-us1.stream.example", ZangiEngine2.getInstance().getConfigurationService().getString("RTMP_HOST_v330.com.beint.zangj.core.c.b", null));
    }

    @Test
    public void featureFlagsAreListed() {
        ListView list = ((FunctionalitySwitcherFragment) open(FunctionalitySwitcherFragment.class)).getListView();
        // Row 0 of the adapter is expected to name the sticker market flag; its text view has the
        // id item.
        assertEquals("IS_STICKER_MARKET_ENABLED", ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item)).getText().toString());
    }

    @Test
    public void chatSettingsAreTheChatRows() {
        Fragment chat = open(com.zalrebex.zangj.screens.settings.more.settings.ChatSettingsFragment.class);
        assertTrue(chat instanceof SettingsFragment);
        // ChatSettingsFragment reuses SettingsFragment and differs here in the action bar title it
        // sets.
        assertEquals(chat.getString(R.string.chat_settings), ((BaseFragmentActivity) chat.getActivity()).getSupportActionBar().getTitle());
    }

    @Test
    public void inviteLaterIsRemembered() {
        RateShareInviteActivity activity = Robolectric.buildActivity(RateShareInviteActivity.class).setup().get();
        activity.findViewById(R.id.btn_later).performClick();
        assertTrue(activity.isFinishing());
        // Both values are stored as strings, so they are compared as strings rather than as
        // numbers.
        assertEquals("2", ZangiEngine2.getInstance().getAccountService().getString(FeatureFlags.RATE_SHARE_INVITE_SCREEN_STATE_ACTION, null));
        assertEquals("1", ZangiEngine2.getInstance().getAccountService().getString(FeatureFlags.RATE_SHARE_INVITE_LATER_INCREMENT_ACTION, null));
    }

    @Test
    public void storeSellsNoCredit() {
        BuyCreditActivity activity = Robolectric.buildActivity(BuyCreditActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
        // The store's list is the first child of the content view, and it must hold no items once
        // the looper has run its load.
        assertEquals(0, ((android.support.v7.widget.RecyclerView) content.getChildAt(0)).getAdapter().getItemCount());
    }

    /** G2: the edit menu opens the name fields, and its second tap keeps the typed name. */
    @Test
    public void myAccountEditKeepsTheName() {
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", "37491000001", true);
        Fragment account = open(MyAccountFragment.class);
        // The first tap on the edit item shows the name fields. The second tap, after the name is
        // typed, saves it.
        Shadows.shadowOf(account.getActivity()).clickMenuItem(R.id.edit_profile);
        ((android.widget.EditText) account.getView().findViewById(R.id.edit_first_name)).setText("Ann");
        Shadows.shadowOf(account.getActivity()).clickMenuItem(R.id.edit_profile);
        // The name is checked both in the account header and in the profile manager, so it must be
        // shown and stored.
        assertEquals("Ann", ((android.widget.TextView) account.getView().findViewById(R.id.account_id)).getText().toString());
        assertEquals("Ann", ZangiEngine2.getInstance().getProfileManager().getMyProfile().getFirstName());
    }

    /** G12: the web desk row leads to the scanner, which hosts the code entry. */
    @Test
    public void webDeskOpensTheScanner() {
        Fragment more = open(MoreSettingsFragment.class);
        more.getView().findViewById(R.id.web_desc).performClick();
        assertEquals(WebDeskFragment.class, next(more).getSerializableExtra("com.zalrebex.zangj.FragmentName"));
        Fragment webDesk = open(WebDeskFragment.class);
        webDesk.getView().findViewById(R.id.scan_code_container).performClick();
        Intent scan = next(webDesk);
        assertEquals(CaptureCameraActivity.class.getName(), scan.getComponent().getClassName());
        // The scanner is built from the same intent the web desk started, to show that it hosts a
        // CameraFragment in the main layout.
        CaptureCameraActivity scanner = Robolectric.buildActivity(CaptureCameraActivity.class, scan).setup().get();
        assertTrue(scanner.getSupportFragmentManager().findFragmentById(R.id.main_layout_general) instanceof CameraFragment);
    }

    /** G13: the about row opens the intro, whose buttons page through it and close it. */
    @Test
    public void aboutIntroPagesAndCloses() {
        Fragment more = open(MoreSettingsFragment.class);
        more.getView().findViewById(R.id.about_zangi_fild).performClick();
        Intent about = next(more);
        assertEquals(WhyZangiFragmentActivity.class.getName(), about.getComponent().getClassName());
        WhyZangiFragmentActivity intro = Robolectric.buildActivity(WhyZangiFragmentActivity.class, about).setup().get();
        // Three taps on next move the pager from page 0 to page 3, the page on which the next
        // button is hidden.
        for (int i = 0; i < 3; i++) {
            intro.findViewById(R.id.next_button_id).performClick();
        }
        assertEquals(3, ((android.support.v4.view.ViewPager) intro.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(android.view.View.GONE, intro.findViewById(R.id.next_button_id).getVisibility());
        intro.findViewById(R.id.close_button).performClick();
        assertTrue(intro.isFinishing());
    }

    /** G14: the full-screen picture of one's own profile; its menu asks the caller to delete it. */
    @Test
    public void profilePictureFullScreenAsksForDeletion() {
        // The first extra marks the picture as one's own profile image; the second gives the
        // number it belongs to.
        Intent intent = new Intent().putExtra("profile_image", "profile_image").putExtra("com.zalrebex.zangj.PROFILE_IMAGE_KEY", "37491000001");
        ProfileImageActivity picture = Robolectric.buildActivity(ProfileImageActivity.class, intent).setup().get();
        assertTrue(picture.findViewById(R.id.full_screen_image) != null);
        Shadows.shadowOf(picture).clickMenuItem(R.string.delete_photo);
        // The delete menu item finishes the screen with a result carrying "delete", leaving the
        // caller to remove the picture.
        assertEquals("delete", Shadows.shadowOf(picture).getResultIntent().getStringExtra("delete"));
    }

    /** G15: the call forwarding row opens its screen under the roaming numbers title. */
    @Test
    public void callForwardingOpensTheRoamingScreen() {
        Fragment more = open(MoreSettingsFragment.class);
        more.getView().findViewById(R.id.call_forwarding).performClick();
        Intent started = next(more);
        assertEquals(CallForwardingFragment.class, started.getSerializableExtra("com.zalrebex.zangj.FragmentName"));
        // The forwarding screen is built from the started intent, so the title comes from the same
        // FragmentName hosting the app uses.
        BaseFragmentActivity screen = Robolectric.buildActivity(BaseFragmentActivity.class, started).setup().get();
        assertEquals(screen.getString(R.string.my_free_Roamings), screen.getSupportActionBar().getTitle());
    }

    /** H2: the sticker store opens only while registered. */
    @Test
    public void stickerStoreNeedsRegistration() {
        Fragment more = open(MoreSettingsFragment.class);
        more.getView().findViewById(R.id.stickers_store).performClick();
        // This test does not sign in, so the tap must start nothing and only show a toast.
        ShadowLooper.idleMainLooper();
        assertEquals(null, next(more));
        assertEquals(more.getString(R.string.not_connected), 
                ((android.widget.TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text)).getText().toString());
        // Built directly, the store still opens with its title, which places the registration
        // check in the More row's click, not in the store itself.
        StickersTabActivity store = Robolectric.buildActivity(StickersTabActivity.class).setup().get();
        assertEquals(store.getString(R.string.stickers_store_text), store.getSupportActionBar().getTitle());
    }
}
