/*
 * Launcher activity that decides at startup whether to show the home screen, the registration
 * flow, or a screen named by an intent's "action" extra, and that reacts to registration
 * broadcasts from the signalling layer. onCreate registers up to four broadcast receivers and
 * starts the engine if needed. Registration events then drive connectFailed, loginSuccess or
 * loginFailed, while onNewIntent and handleAction route later launches. State is shared through
 * static fields (firstLogin, actionHandled, fromPush and the arguments bundle) that other screens
 * can read, and through configuration flags such as "isRegistred" and "continue" that persist
 * between launches.
 */
package com.zalrebex.zangj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.Toast;

import com.b.a.m;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PrefKeys;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.MsgNotification;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.navigation.NavigationType;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.ScreenHolder.ChatNavigator;
import com.zalrebex.zangj.screens.images.ImageCache;
import com.zalrebex.zangj.screens.images.ImageLoader;
import com.zalrebex.zangj.screens.register.RegistrationActivity;
import com.zalrebex.zangj.screens.sms.ConversationFragment;
import com.zalrebex.zangj.smiley.DimensionUtils;

import java.util.List;

public class MainZangiActivity extends AbstractZangiActivity {
    private BroadcastReceiver mRingToneStateReceiver;
    private BroadcastReceiver mLoginSuccessReceiver;
    private BroadcastReceiver mRemoveFromCacheReceiver;
    private BroadcastReceiver mSignallingBroadcastReceiver;
    /**
     * Set true whenever registration is opened from here. While true, a REGISTRATION_NOK event
     * goes to loginFailed instead of wiping the configuration, and onResume does not reopen home.
     */
    public static boolean firstLogin = false;
    private static String TAG = MainZangiActivity.class.getCanonicalName();
    /**
     * Process-wide bundle shared with other screens. handleAction and onResume write the home tab
     * index (0, 1 or 2) into it under "com.zalrebex.zangj.CURRENT_TAB_POSITION", and sign-out
     * clears it.
     */
    private static Bundle arguments = new Bundle();
    /**
     * Marks that a login or notification action has been consumed, so loginSuccess stores
     * "isRegistred" and the fromLogin argument only once until a rejected registration or a
     * sign-out resets it to false.
     */
    public static boolean actionHandled = false;
    /**
     * Values of the intent's "action" extra, dispatched by handleAction. ACTION_SHOW_CHAT_SCREEN
     * and ACTION_SHOW_HOME1_SCREEN have no case of their own there, so they take the default
     * branch.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_RESTORE_LAST_STATE = 1;
    public static final int ACTION_SHOW_AVSCREEN = 2;
    public static final int ACTION_SHOW_CONTSHARE_SCREEN = 3;
    public static final int ACTION_SHOW_SMS = 4;
    public static final int ACTION_SHOW_CHAT_SCREEN = 5;
    public static final int ACTION_SHOW_HOME1_SCREEN = 6;
    public static final int ACTION_SHOW_MISSED_CALL = 7;
    /**
     * Set when a notification action brought up the call screen; onResume shows home once the call
     * activity is gone and then clears it.
     */
    private static boolean fromPush = false;
    /**
     * Request code 0 is only logged in onActivityResult; registration uses 4854 instead.
     */
    private static final int RC_SPLASH = 0;

    public MainZangiActivity() {
        Logger.debug(TAG, "MainAppActivity Constructor!!!!!");
    }

    public static Bundle getArguments() {
        return MainZangiActivity.arguments;
    }

    public static void setArguments(Bundle arguments) {
        MainZangiActivity.arguments = arguments;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "MAIN onCreate!!!!!");
        // Consumes the language-change flag: whatever its value was, it is false after any
        // creation of this activity, including one that finishes at once below.
        if (ZangiEngine.getInstance().getConfigurationService().getBoolean(FeatureFlags.IS_LANGUAGE_CHANGE, false)) {
            ZangiEngine.getInstance().getConfigurationService().putBoolean(FeatureFlags.IS_LANGUAGE_CHANGE, false, true);
        }
        super.onCreate(savedInstanceState);
        // A second instance finishes immediately when the home activity or a registered main
        // activity already exists. Its receiver fields stay null, which the null checks in
        // onDestroy depend on.
        if (HomeActivity.getInstance() != null || getEngine().getMainActivity() != null) {
            finish();
            return;
        }

        // Screen sizes are re-measured and stored only when the saved real height differs from the
        // current one, for example on first launch, where the stored default 0 never matches a
        // real height.
        int[] realSize = DimensionUtils.getRealScreenSize(this);
        if (getConfigurationService().getInt("SCREEN_REAL_HEIGHTcom.beint.zangj.core.c.b", 0) !=
                realSize[1]) {
            int[] size = DimensionUtils.getScreenSize(this);
            getConfigurationService().setInt("SCREEN_WIDHT.com.beint.zangj.core.c.b", size[0]);
            getConfigurationService().setInt("SCREEN_HEIGHT.com.beint.zangj.core.c.b", size[1]);
            getConfigurationService().setInt("SCREEN_REAL_WIDHTcom.beint.zangj.core.c.b", realSize[0]);
            getConfigurationService().setInt("SCREEN_REAL_HEIGHTcom.beint.zangj.core.c.b", realSize[1]);
        }
        // Recorded only after the duplicate check, so the engine points at the surviving instance;
        // onDestroy clears it again.
        getEngine().setMainActivity(this);

        // Drops a message's entry from the image cache when a "msgId" broadcast arrives; nothing
        // happens if the cache has not been created yet.
        mRemoveFromCacheReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String msgId = intent.getStringExtra("msgId");
                Logger.verbose(TAG, "CACHE_onReceive msgId = " + msgId);
                ImageCache imageLoader = ImageLoader.getCache();
                if (imageLoader != null) {
                    imageLoader.removeFromCache(msgId);
                    Logger.verbose(TAG, "CACHE_onReceive removeFromCache msgId = " + msgId);
                }
            }
        };
        registerReceiver(mRemoveFromCacheReceiver, new IntentFilter("com.zalrebex.zangj.REMOVE_FROM_CACHE_RECEIVER"));
        // Runs on every surviving creation, before any screen routing, so pending transfers
        // restart regardless of which screen opens.
        resendFiles();
        final Bundle bundle = getIntent().getExtras();
        // Volume keys adjust the ring stream, not media, while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_RING);

        // Ringer-mode changes are forwarded to the sound service, and a "com.zalrebex.zangj.Login"
        // broadcast makes the engine log in.
        mRingToneStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getSoundService().onRingerModeChanged();
            }
        };
        mLoginSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getEngine().login();
            }
        };

        registerReceiver(mRingToneStateReceiver, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        registerReceiver(mLoginSuccessReceiver, new IntentFilter("com.zalrebex.zangj.Login"));

        // Startup routing: an explicit action extra wins; otherwise a running engine goes straight
        // home; otherwise the engine is started and the "continue" flag chooses between home and
        // registration.
        if ((bundle != null) && (bundle.get("action") != null)) {
            handleAction(bundle);
        } else if (getEngine().isStarted()) {
            Logger.info(TAG, "!!!!!!!!!!!!ENGINE STARTED");
            showHomeScreen();
        } else {
            // "continue" defaults to false and is reset to false on sign-out, so in those cases
            // registration opens and firstLogin is set, making a later rejection go through
            // loginFailed.
            boolean shouldShowRegistration = !getConfigurationService().getBoolean(
                    "continue", false);
            getEngine().startEngine(getApplicationContext().getAssets());
            if (!shouldShowRegistration) {
                Logger.info(TAG, "!!!!!!!!!!!!AUTOLOGIN STATE");
                showHomeScreen();
            } else {
                Logger.info(TAG, "!!!!!!!!!!!!CONTINUE STATE");
                startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
                firstLogin = true;
            }
        }
        // Registered after routing, so registration events are only handled once the engine has
        // been started or registration opened.
        if (mSignallingBroadcastReceiver == null) {
            initSignallingReceiver();
        }
    }

    // Resumes file transfers of messages that were left pending
    private void resendFiles() {
        // Incoming and outgoing messages go to separate messaging-service calls; an empty list
        // does nothing.
        List<ZangiMessage> fileForSend = ZangiEngine.getInstance().getStorageService().getPendingFileMessages();
        if (fileForSend.size() > 0) {
            for (ZangiMessage msg : fileForSend) {
                if (msg.isIncoming()) {
                    ZangiEngine.getInstance().getMessagingService().resendIncomingFile(msg);
                } else {
                    ZangiEngine.getInstance().getMessagingService().resendOutgoingFile(msg);
                }
            }
        }
    }

    /**
     * Request code 4854 ties the registration result to the matching case in onActivityResult,
     * which reads a navigation type from it.
     */
    private void startRegistrationScreen(RegistrationActivity.RegistrationScreen screen) {
        final Intent regActivityIntent = new Intent(this, RegistrationActivity.class);
        regActivityIntent.putExtra("BUNDLE_REGISTRATION_ENUM_KEY", screen);
        startActivityForResult(regActivityIntent, 4854);
    }

    /**
     * Acts only in the foreground with no home activity. A registered user who passed all
     * registration pages goes home, a registered user who did not stays where they are, and an
     * unregistered user is sent to registration.
     */
    private void connectFailed() {
        Logger.warning(TAG, "Connection failed!!!!!" + HomeActivity.getInstance());
        if (!ZangiApplication.isAppInBackground() && HomeActivity.getInstance() == null) {
            if (getConfigurationService().getBoolean(
                    "isRegistred", false)) {
                if (getConfigurationService().getBoolean(
                        "isPassedAllRegistrationPages", false)) {
                    showHomeScreen();
                }
                Logger.info(TAG, "SHOW HOME CONNECTION FAILED!!!!!");
            } else {
                startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
            }
        }
    }

    private void loginSuccess() {
        Logger.debug(TAG, "!!!!!loginSuccess");
        // Nothing happens in the background, not even the broadcast. In the foreground the first
        // success after a reset stores "isRegistred" and marks the shared arguments as coming from
        // login, and every success notifies the chat navigator and broadcasts LOGIN_SUCCESS.
        if (!ZangiApplication.isAppInBackground()) {
            if (!actionHandled) {
                getConfigurationService().putBoolean(
                        "isRegistred", true, true);
                getArguments().putBoolean(
                        "com.zalrebex.zangj.fromLogin", true);
                actionHandled = true;
            }
            ChatNavigator.onLoginSuccess();
            Intent intent = new Intent("com.zalrebex.zangj.LOGIN_SUCCESS");
            sendBroadcast(intent);
        }

    }

    private void loginFailed() {
        // The engine is stopped and the status icon hidden at once. The toast and registration
        // launch are posted to this thread's message queue, so they run after the current receiver
        // callback returns.
        getEngine().stopEngine();
        getConfigurationService().putBoolean(FeatureFlags.SHOW_STATUS_ICON, false, true);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), R.string.login_failed,
                        Toast.LENGTH_SHORT).show();
                Logger.warning(TAG, "Login failed!!!!!");
                startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
            }
        });
    }

    private void initSignallingReceiver() {
        mSignallingBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the registration-changed action is handled; an intent without parcelable
                // event args is logged and dropped.
                if ("com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED".equals(intent
                        .getAction())) {
                    ZangiRegistrationEventArgs data = intent
                            .getParcelableExtra(ZangiEventArgs.ZANGI_EVENT);
                    if (data == null) {
                        Logger.error(TAG, "Invalid event args");
                        return;
                    }
                    Logger.debug(TAG, "Main Signal Receive " + data.getEventType()
                            + "!!!!!!!!!!");
                    switch (data.getEventType()) {
                        case CONNECTION_NOK:
                            connectFailed();
                            break;
                        case REGISTRATION_NOK:
                            // On a first login the rejection is a failed attempt. Otherwise the
                            // stored account was rejected: configuration is wiped except the last
                            // username, the engine is stopped, the HTTP session is cleared, and
                            // flags are reset so the next registration counts as a first login.
                            if (firstLogin) {
                                loginFailed();
                            } else {
                                // The identifier is read before clear() and written back
                                // afterwards as LAST_IDENTITY_USERNAME, so the wipe keeps it.
                                String lastNumber = ContactUtils
                                        .getUserIdentifier();
                                getConfigurationService().getString(
                                        PrefKeys.REGISTRATION_ID, "");
                                getConfigurationService().clear();
                                getConfigurationService().putString(
                                        "LAST_IDENTITY_USERNAME.com.beint.zangj.core.c.b",
                                        lastNumber, true);
                                ZangiEngine.getInstance().stopEngine();
                                // Session clearing runs on the application's shared executor, off
                                // the receiver's thread; any exception is only logged.
                                new AsyncTask() {
                                    @Override
                                    protected Object doInBackground(Object[] params) {
                                        return runInBackground(
                                                (Void[]) params);
                                    }
                                    protected Void runInBackground(Void... params) {
                                        try {
                                            ZangiHttpClient
                                                    .getInstance()
                                                    .clearSession();
                                        } catch (Exception e) {
                                            Logger.error(
                                                    TAG,
                                                    "Error"
                                                            + e.getMessage());
                                        }
                                        return null;
                                    }

                                }.executeOnExecutor(ZangiApplication.getMainExecutorService(),
                                        new Void[0]);
                                // Written after clear() so the wiped configuration still records
                                // an unregistered user who has finished getting started.
                                getConfigurationService().putBoolean(
                                        "isRegistred",
                                        false, true);
                                getConfigurationService()
                                        .putBoolean("GETTING_STARTED_IS_ENDED",
                                                true, true);
                                firstLogin = true;
                                actionHandled = false;
                                Logger.info("MAIN", "!!!!!!!!!!!! REGISTRATION NOT OK");
                                Toast.makeText(getApplicationContext(),
                                        R.string.number_or_password_invalid,
                                        Toast.LENGTH_LONG).show();
                                startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
                                getConfigurationService()
                                        .putBoolean(FeatureFlags.SHOW_STATUS_ICON,
                                                false, true);
                            }
                            break;
                        // "isRegistred" is stored here as well, because loginSuccess skips it when
                        // the app is in the background or the action was already handled.
                        case REGISTRATION_OK:
                            loginSuccess();
                            getConfigurationService().putBoolean(
                                    "isRegistred", true,
                                    true);
                            break;
                    }
                }
            }
        };
        registerReceiver(mSignallingBroadcastReceiver, new IntentFilter(
                "com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Index 0 of the screen service is the top screen name, compared with canonical class
        // names below.
        String name = getScreenService().getScreenName(0);
        Logger.debug(TAG, "!!!!!MAIN ON RESUME" + name);
        String homeName = HomeActivity.class.getCanonicalName();
        String conversName = ConversationFragment.class.getCanonicalName();
        // If the top screen is home or a conversation and this is not a first login, home reopens
        // on tab 0. For example, coming back from a chat lands on the first tab.
        if ((homeName.equals(name) || conversName.equals(name)) && !firstLogin) {
            MainZangiActivity.getArguments().putInt(
                    "com.zalrebex.zangj.CURRENT_TAB_POSITION", 0);
            showHomeScreen();
            Logger.debug(TAG, "!!!!!Show home screen ");
        }
        // Once a push-triggered call has ended, the call activity is gone and home is shown a
        // single time.
        if (fromPush && CallingFragmentActivity.getInstance() == null) {
            showHomeScreen();
            fromPush = false;
            Logger.debug(TAG, "!!!!!Main resumed after push" + CallingFragmentActivity.getInstance());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "MAIN NEW INTENT!!!!!" + intent);
        // A stopped engine is only logged; routing continues regardless.
        if (!ZangiEngine.getInstance().isStarted()) {
            Logger.debug(TAG, "Engine was stopped!!!!!");
        }
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A FragmentName extra equal to HomeActivity goes straight home, and any other extras
            // go to handleAction. Without extras, a launcher tap restores the top screen unless it
            // is home.
            Class fragmentName = (Class) intent
                    .getSerializableExtra("com.zalrebex.zangj.FragmentName");
            if (fragmentName != null && fragmentName.equals(HomeActivity.class)) {
                showHomeScreen();
                Logger.info(TAG, "FROM BUNDLE !!!!!");
            } else {
                handleAction(bundle);
            }
        } else if (intent != null && intent.getCategories() != null && intent.getCategories().contains(
                "android.intent.category.LAUNCHER")) {
            String topView = getScreenService().getScreenName(0);
            if (topView != null && !HomeActivity.class.getCanonicalName().equals(topView)) {
                getScreenService().showScreenById(topView);
            } else {
                showHomeScreen();
                Logger.info(TAG, "FROM BUNDLE 2222222!!!!!");
            }
        } else {
            showHomeScreen();
            Logger.info(TAG, "FROM BUNDLE 3333333333!!!!!");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.verbose(TAG, "onActivityResult(" + requestCode + "," + resultCode + ")");

        // Cancelled or failed results are ignored, including from registration.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case RC_SPLASH:
                Logger.verbose(TAG, "Result from splash screen");
                break;
            case 4854:
                // Only a SHOW_HOME_SCREEN navigation type acts. It uses the engine's screen
                // navigator directly, so the dummy-user check in showHomeScreen is not applied.
                if (data.hasExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY")) {
                    final NavigationType navType = (NavigationType) data
                            .getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY");
                    Logger.verbose(TAG, "onActivityResult() ActivityNavigation = " + navType.name());
                    switch (navType) {
                        case SHOW_HOME_SCREEN:
                            ((ZangiEngine) ZangiEngine.getInstance()).getScreenNavigator().showScreen(HomeActivity.class);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    private void handleAction(final Bundle bundle) {
        Logger.debug(TAG, "!!!!!Bundle" + bundle);
        // A missing action extra reads as ACTION_NONE, which takes the default branch.
        int action = bundle.getInt("action", ACTION_NONE);
        switch (action) {
            case ACTION_NONE:
            default:
                Logger.debug(TAG, "MainZangiActivity handleAction default: case");
                Logger.debug(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance());
                // With a call activity alive the call screen is shown and fromPush set. Otherwise
                // a badge-update broadcast is sent and home opens on tab 1.
                // ACTION_SHOW_MISSED_CALL repeats this logic.
                if (CallingFragmentActivity.getInstance() != null) {
                    getScreenService().showCallScreen();
                    fromPush = true;
                } else {
                    ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.zangj.ScreenRecent.badge"));
                    MainZangiActivity.getArguments().putInt(
                            "com.zalrebex.zangj.CURRENT_TAB_POSITION", 1);
                    showHomeScreen();
                }
                break;
            case ACTION_SHOW_CONTSHARE_SCREEN:
                // Contact sharing opens home on tab 2.
                getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION",
                        2);
                showHomeScreen();
                break;
            case ACTION_SHOW_SMS:
                final MsgNotification notification = bundle.getParcelable(
                        FeatureFlags.UNREAD_MSG_ACTION);
                // The notification's conversation becomes the current one before
                // ConversationFragment is shown. Without a notification, whatever conversation was
                // current before stays current.
                if (notification != null) {
                    final Conversation conversation = getStorageService()
                            .getConversation(
                                    notification.getConversationId());
                    getEngine().getMessagingService().setCurrentConversation(conversation);
                }
                Logger.debug(TAG, "Run from notification!!!!!");
                getScreenService().showScreen(ConversationFragment.class);
                actionHandled = true;
                break;
            case ACTION_RESTORE_LAST_STATE:
                final String screenId = bundle.getString("screen-id");
                String top = getScreenService().getScreenName(0);
                Logger.verbose(TAG, "!!!!!ACTION_RESTORE_LAST_STATE" + top);
                // Restore priority: an active call, then the top screen, then the bundle's
                // "screen-id", and finally home if that id cannot be shown. A SETUPSPLASH_T
                // current screen also opens registration and sets firstLogin.
                if (CallingFragmentActivity.getInstance() != null) {
                    getScreenService().showCallScreen();
                } else if (top != null) {
                    getScreenService().showScreenById(top);
                } else {
                    BaseScreenFragment.ScreenId topId = BaseScreenFragment.getCurrentScreen();
                    switch (topId) {
                        case SETUPSPLASH_T:
                            startRegistrationScreen(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
                            firstLogin = true;
                            break;
                        default:
                            break;
                    }
                    Logger.debug(TAG, "!!!!!Screen id=" + screenId);
                    if (!getScreenService().showScreenById(screenId)) {
                        Logger.info(TAG, "SHOW HOME DEFAULT STATE!!!!!");
                        showHomeScreen();
                    }
                }
                break;
            case ACTION_SHOW_AVSCREEN:
                Logger.verbose(TAG, "Main.ACTION_SHOW_AVSCREEN");
                getScreenService().showCallScreen();
                actionHandled = true;
                break;
            case ACTION_SHOW_MISSED_CALL:
                Logger.debug(TAG, "Missed notification!!!!!" + CallingFragmentActivity.getInstance());
                if (CallingFragmentActivity.getInstance() != null) {
                    getScreenService().showCallScreen();
                    fromPush = true;
                } else {
                    ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.zangj.ScreenRecent.badge"));
                    MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 1);
                    showHomeScreen();
                }
                break;
        }
    }

    private void showHomeScreen() {
        // A dummy user never reaches home from here; a non-cancellable alert is shown instead, and
        // its only button signs out.
        if (getConfigurationService().getBoolean("IS_DUMMY_USER.com.beint.zangj.core.c.b", false)) {
            showAlertWithMessage(R.string.dummy_force_verify);
        } else {
            getScreenService().showScreen(HomeActivity.class);
        }
    }

    protected void showAlertWithMessage(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
        builder.setTitle(R.string.titel_zangi);
        builder.setMessage(messageId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.verify_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                signOutClickHandler();
            }
        });
        AlertDialog alert = builder.create();
        // Returning true consumes every key, including back, so the dialog can only be left
        // through its button.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                Logger.verbose(TAG, "DUMMY AlertDialog onKey keyCode = " + keyCode);
                return true;
            }
        });

        alert.show();
    }

    private void signOutClickHandler() {
        // Values that must survive the configuration wipe are read first: phone number, username,
        // language code, registration id and missed-calls title.
        String identityPhoneNumber = getConfigurationService().getString("IDENTITY_PHONE_NUMBER.com.beint.zangj.core.c.b", null);
        ZangiMainApplication.callFacebookLogout(MainZangiActivity.this);
        m.a("Sign Out", com.b.a.o.Info);
        getConfigurationService().setBoolean(FeatureFlags.FIRST_LOGIN_SUCCESS, false);
        String lastUsername = ContactUtils.getUserIdentifier();
        String currentLanguageCode = getConfigurationService().getString(FeatureFlags.LANGUAGE_CODE, "default");
        final String registrationId = getConfigurationService().getString(
                PrefKeys.REGISTRATION_ID, "");
        String lastLanguageCode = getConfigurationService().getString(PrefKeys.REGISTRATION_ID, null);
        int missedCallTitle = getConfigurationService().getInt(FeatureFlags.MISSED_CALLS_TITLE, 0);
        getArguments().clear();
        // After clear() only the username, missed-calls title and language code are restored
        // explicitly.
        getConfigurationService().clear();
        getConfigurationService().putString("LAST_IDENTITY_USERNAME.com.beint.zangj.core.c.b", lastUsername, true);
        getConfigurationService().setInt(FeatureFlags.MISSED_CALLS_TITLE, missedCallTitle);
        getConfigurationService().setString(FeatureFlags.LANGUAGE_CODE, currentLanguageCode);
        // When a value was stored under the registration-id key, the localization language is set
        // to "en".
        if (lastLanguageCode != null) {
            getConfigurationService().setString("LOCALIZATION_LANGUAGE", "en");
        }
        Logger.error(TAG, "AsyncTaskAsyncTask start");
        // Push unregistration and session clearing run on the shared executor; an exception is
        // logged and ends that task.
        AsyncTask task = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return runInBackground((Void[]) params);
            }

            protected Void runInBackground(Void... params) {
                try {
                    Logger.error(TAG, "AppHTTPServicesAppHTTPServices");
                    ZangiHttpClient.getInstance().unRegisterPushNotification(
                            registrationId, false);
                    ZangiHttpClient.getInstance().clearSession();
                } catch (Exception e) {
                    Logger.error(TAG, "Error" + e.getMessage());
                }
                return null;
            }

        };
        task.executeOnExecutor(ZangiApplication.getMainExecutorService(), new Void[0]);
        // "continue" false makes the next onCreate take the registration branch once the engine is
        // no longer started; firstLogin and actionHandled are reset to first-login values.
        getConfigurationService().putBoolean(
                "isRegistred",
                false, true);
        getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED",
                true, true);
        getConfigurationService().putBoolean("continue",
                false, true);
        firstLogin = true;
        actionHandled = false;
        getArguments().putBoolean("com.zalrebex.zangj.fromLogin", false);
        // The home activity is finished so the recreated instance can pass the duplicate check in
        // onCreate.
        if (HomeActivity.getInstance() != null) {
            HomeActivity.getInstance().finish();
        }
        ((ZangiEngine) ZangiEngine.getInstance()).resetAccount();
        // A separate thread unregisters push again, stops the engine and clears the session, off
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ZangiHttpClient.getInstance().unRegisterPushNotification(registrationId, false);
                ZangiEngine.getInstance().stopEngine();
                ZangiHttpClient.getInstance().clearSession();
            }
        }).start();
        // The phone number goes into the shared arguments after they were cleared, so it is still
        // there when other screens read them.
        getArguments().putString("DUMMY_USER_NUMBER.com.beint.zangj.core.c.b", identityPhoneNumber);
        // recreate() destroys this instance, whose onDestroy clears the engine's main-activity
        // reference, and runs onCreate again, which routes startup from the reset flags.
        recreate();
    }

    @Override
    protected void onDestroy() {
        // A duplicate that finished early in onCreate never registered itself, so this check keeps
        // it from clearing the surviving instance's reference.
        if (this == getEngine().getMainActivity()) {
            ZangiEngine.getInstance().setMainActivity(null);
        }
        // Receivers are null when onCreate finished early
        if (mRemoveFromCacheReceiver != null) {
            unregisterReceiver(mRemoveFromCacheReceiver);
        }
        if (mRingToneStateReceiver != null) {
            unregisterReceiver(mRingToneStateReceiver);
        }
        if (mLoginSuccessReceiver != null) {
            unregisterReceiver(mLoginSuccessReceiver);
        }
        if (mSignallingBroadcastReceiver != null) {
            unregisterReceiver(mSignallingBroadcastReceiver);
        }
        Logger.debug(TAG, "!!!!! onDestroy");
        super.onDestroy();
    }
}
