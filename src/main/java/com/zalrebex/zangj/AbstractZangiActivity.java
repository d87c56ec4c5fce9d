/*
 * Base activity that applies a stored language before the activity is created, tracks the
 * broadcast receivers registered through it, and consumes some hardware keys. attachBaseContext
 * wraps the context with the chosen locale. onResume hands this activity to the engine as its
 * waiting activity, and onDestroy unregisters every receiver still in the tracking set. Static
 * helpers open the add-contact and contact-info screens or send the app to the home screen.
 * Protected accessors return engine services for subclasses.
 */
package com.zalrebex.zangj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.core.transfer.ConfigurationService;
import com.zalrebex.zangj.core.transfer.ContactService;
import com.zalrebex.zangj.core.transfer.MediaManager;
import com.zalrebex.zangj.core.transfer.MessagingService;
import com.zalrebex.zangj.core.transfer.RecentService;
import com.zalrebex.zangj.core.transfer.SoundService;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.ContactInfoActivity;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.images.ImageLoader;
import com.zalrebex.zangj.ui.ScreenNavigator;

import java.util.HashSet;
import java.util.Locale;

public abstract class AbstractZangiActivity extends AppCompatActivity {

    /**
     * Starts as the canonical class name and is replaced in onCreate by getLocalClassName(), so
     * logging before onCreate uses the base class name; processKeyDown handles no keys while this
     * is null.
     */
    protected String TAG = AbstractZangiActivity.class.getCanonicalName();

    /**
     * Receivers registered through this activity's two-argument registerReceiver; being a set,
     * registering the same receiver twice leaves one entry.
     */
    HashSet<BroadcastReceiver> receivers = new HashSet<BroadcastReceiver>();

    /**
     * The raw number goes into the extra before formatting, so the add-contact screen gets the
     * unformatted number, while the formatted one is used only for the profile lookup. A name
     * extra is added when firstNameStr is non-empty, or otherwise when a synced profile exists for
     * the formatted number; in all other cases no name is passed.
     */
    private static void openAddContactActivity(Activity activity, String number, String firstNameStr) {
        Intent i = new Intent(activity, AddContact.class);
        i.putExtra("ADD_CONTACT_NUMBER_EXTRA", number);
        String country = ContactUtils.getDefaultCountryCode();
        number = ContactUtils.formatNumber(number, country, true);
        if (firstNameStr == null || TextUtils.isEmpty(firstNameStr)) {
            // A null formatted number skips the profile lookup and leaves the name extra unset.
            if (number != null) {
                Profile profile = ZangiEngine.getInstance().getSyncService().getProfile(number);
                if (profile != null) {
                    firstNameStr = ProfileNameUtils.getDisplayName(profile, "");
                    i.putExtra("ADD_CONTACT_NAME_EXTRA", firstNameStr);
                }
            }
        } else {
            i.putExtra("ADD_CONTACT_NAME_EXTRA", firstNameStr);
        }
        activity.startActivity(i);
    }

    /**
     * The visibility flag is set before the screen starts, so it is already in place when
     * ContactInfoActivity reads state. FLAG_ACTIVITY_NEW_TASK lets this be called with a
     * non-activity Context.
     */
    public static void startContactInfoACtivity(Context context, boolean isCurrentChat) {
        ContactsManager.Instance.setContactInfoVisible(isCurrentChat);
        Intent i = new Intent(context, ContactInfoActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * When the permission call with request code 1010 returns true, the screen opens at once.
     * Otherwise the callback opens it only if its status is true, so a denied request opens
     * nothing.
     */
    public static void startAddContactActivity(final Activity activity, final String number, final String firstName) {
        boolean phoneContactPermission = PermissionManager.requestPermissionWithFlag(activity, 1010, true, (permission, status) -> {
            if (status) {
                openAddContactActivity(activity, number, firstName);
            }
        });
        if (phoneContactPermission) {
            openAddContactActivity(activity, number, firstName);
        }
    }

    /**
     * Starts the launcher's home screen from the engine's context, moving the app to the
     * background without finishing this activity; NEW_TASK is needed because a non-activity
     * context starts it.
     */
    public static void goToBackground() {
        Intent intent = new Intent ();
        intent.setAction (Intent.ACTION_MAIN);
        intent.addCategory (Intent.CATEGORY_HOME);
        intent.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXIT", true);
        ZangiEngine.getInstance().getContext().startActivity (intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate. A stored language code is used as is. When nothing is stored, or
        // the stored value is "default", the device language from
        // Locale.getDefault().getLanguage() (for example "en") is used.
        String code = getEngine().getConnectionService().getString(FeatureFlags.LANGUAGE_CODE, "default");
        Context localeSetContext;
        if (!code.equals("default")) {
            localeSetContext = ZangiApplication.setLocale(newBase, code);
        } else {
            localeSetContext = ZangiApplication.setLocale(newBase, Locale.getDefault().getLanguage());
        }
        // The wrapped context, not newBase, is handed on, so resources this activity loads use the
        // chosen language.
        super.attachBaseContext(localeSetContext);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getLocalClassName();
        ImageLoader.setBackgroundDim(getSupportFragmentManager(), 0.05f);
        Logger.debug(TAG, "!!!!!onCreate");
        // Enter animation for this activity; onPause sets the matching exit pair before
        // super.onPause().
        overridePendingTransition(R.anim.right_in_short, R.anim.fade_out_short);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "!!!!!onResume");
        // Set on every resume, so the engine's waiting activity is whichever subclass instance
        // resumed most recently.
        getEngine().setWaitingActivity(this);
    }

    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.fade_in_short, R.anim.rigth_out_short);
        super.onPause();
        Logger.debug(TAG, "!!!!!onPause");
    }

    /**
     * Unregisters every receiver still tracked by this activity when it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "!!!!!onDestroy");
        for (BroadcastReceiver receiver : receivers) {
            try {
                // finish is true here so that unregisterReceiver leaves the set alone; removing
                // entries while this loop iterates would throw ConcurrentModificationException.
                // The set is cleared after the loop instead.
                unregisterReceiver(receiver, true);
            } catch (Throwable ex) {
                // Any failure is logged, and the loop continues with the next receiver.
                Logger.error(TAG, ex.getMessage() + receiver);
            }
        }
        receivers.clear();
        // Reads the stored MISSED_CALLS_TITLE count, 0 if absent, and stores the same value again
        // with putInt's extra true argument.
        int missedCallCount = getConfigurationService().getInt(FeatureFlags.MISSED_CALLS_TITLE, 0);
        getConfigurationService().putInt(FeatureFlags.MISSED_CALLS_TITLE, missedCallCount, true);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.debug(TAG, "!!!!!!!!LOW MEMORY!!!!!!!!");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.debug(TAG, "!!!!!!!!TRIM ON LOW MEMORY!!!!!!!! level = " + level);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Every permission result is handed to PermissionManager together with this activity;
        // super is not called.
        PermissionManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Recorded before the platform call, so the receiver is tracked even if
        // super.registerReceiver throws.
        receivers.add(receiver);
        return super.registerReceiver(receiver, filter);
    }


    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // The plain unregister also drops the receiver from the tracking set.
        unregisterReceiver(receiver, false);
    }

    /**
     * The platform throws IllegalArgumentException for a receiver that is not registered; that
     * case is logged and ignored. With finish false the receiver also leaves the set; with finish
     * true, as from onDestroy, the set is left unchanged for the caller to clear.
     */
    public void unregisterReceiver(BroadcastReceiver receiver, boolean finish) {
        try {
            super.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ex) {
            Logger.error(TAG, "!!!!!Can't remove receiver "
                    + receiver + ex.getMessage() + " onDestroy=" + finish);
        }
        if (!finish) {
            receivers.remove(receiver);
        }
    }

    protected ZangiEngine getEngine() {
        return (ZangiEngine) ZangiEngine.getInstance();
    }

    protected ScreenNavigator getScreenService() {
        return getEngine().getScreenNavigator();
    }

    /**
     * Each accessor from here on returns an engine service whose getter name differs from the
     * accessor's name, for example getStorageService returns getAccountService() typed as
     * AccountManager; rely on the return type to know what comes back.
     */
    protected AccountManager getStorageService() {
        return ZangiEngine.getInstance().getAccountService();
    }

    protected MediaManager getSignallingService() {
        return ZangiEngine.getInstance().getGroupService();
    }

    protected ContactService getContactService() {
        return ZangiEngine.getInstance().getMessageService();
    }

    protected RecentService getRecentService() {
        return ZangiEngine.getInstance().getPresenceService();
    }

    protected MessagingService getMessagingService() {
        return ZangiEngine.getInstance().getRegistrationService();
    }

    protected SoundService getSoundService() {
        return ZangiEngine.getInstance().getProfileService();
    }

    protected ConfigurationService getConfigurationService() {
        return ZangiEngine.getInstance().getConnectionService();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // processKeyDown runs first, and the default key handling runs only when it returns false.
        return processKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (TAG != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                // On HOME_T1, Back is not consumed, so onKeyDown falls through to the default
                // handling.
                if (BaseScreenFragment.getCurrentScreen() == BaseScreenFragment.ScreenId.HOME_T1) {
                    return false;
                }
                if (Build.VERSION.SDK_INT >= 19) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
                // Back on the home screen with nothing stacked sends the app to the background
                if (this instanceof HomeActivity && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    goToBackground();
                    return true;
                } else {
                    ContactsManager.Instance.clearCurrentConversation();
                    onBackPressed();
                    return true;
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // On AV_T, volume keys are only logged and still return false, so the system
                // changes the volume as usual.
                if (BaseScreenFragment.getCurrentScreen() == BaseScreenFragment.ScreenId.AV_T) {
                    Logger.verbose(TAG, "intercepting volume changed event");
                }
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                // The first Menu press is consumed; repeated presses fall through to false.
                if (event.getRepeatCount() == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reports this activity's tracking set, not platform registration state; after onDestroy it is
     * always empty.
     */
    public boolean isReceiverRegistered(BroadcastReceiver receiver) {
        return receivers.contains(receiver);
    }
}
