/*
 * Sets up crash reporting and starts the engine when the app process is created, and offers static
 * helpers used across screens. Chat background bitmaps are cached by file path with a count of
 * conversations using each, loaded on the main executor and announced through
 * ScreenHolder.ChatNavigator.refresh. The default background is loaded at startup and read under
 * its own lock, and analytics trackers are created lazily, one per TrackerType.
 */
package com.zalrebex.zangj;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AppCompatDelegate;
import android.util.Pair;

import com.zalrebex.zangj.callbacks.ChatBackgroundCallback;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.screens.ScreenHolder;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GoogleApiAvailability;

import io.fabric.sdk.android.Fabric;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ZangiMainApplication extends ZangiApplication {

    public enum TrackerType {
        APP_TRACKER, GLOBAL_TRACKER
    }

    /**
     * Filled by getTracker, whose synchronization guards this plain HashMap.
     */
    private Map<TrackerType, Tracker> mTrackers = new HashMap<>();
    private static final String TAG = ZangiMainApplication.class.getCanonicalName();
    private static final int MINT_LOG_LINES_COUNT = 1000;
    private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";

    /**
     * Maps a path to its bitmap and the number of conversations using it; the synchronized wrapper
     * guards single calls, and updateChatBackground locks the map itself for its read-then-write
     * steps.
     */
    private static Map<String, Pair<Bitmap, Integer>> chatBackgrounds = Collections.synchronizedMap(new HashMap<String, Pair<Bitmap, Integer>>());
    /**
     * Guards defBg and defBgPath together so a reader never sees a path from one load and a bitmap
     * from another.
     */
    private static final Object bgLocker = new Object();
    private static Bitmap defBg = null;
    private static String defBgPath = "";

    static {
        // Runs once when the class loads, before any application instance exists.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public ZangiMainApplication() {
        Logger.info(TAG, "AppMainApplication");
    }

    public static void setAppIconBadge(final Context context) {
        if (context == null) {
            return;
        }
        try {
            Runnable badgeRunnable = new Runnable() {
                @Override
                public void run() {
                    // Badge count is unread messages plus the stored missed-call count, which
                    // defaults to 0: 3 unread and 2 missed gives 5.
                    int newBadge = ZangiEngine.getInstance2().getAccountService().getUnreadCount() + ZangiEngine.getInstance2().getConfigurationService().getInt(FeatureFlags.MISSED_CALLS_TITLE, 0);
                    ShortcutBadger.applyCount(context, newBadge);
                    Logger.info(TAG, "badge set to " + String.valueOf(newBadge));
                }
            };
            ZangiApplication.getMainExecutorService().execute(badgeRunnable);
        } catch (Exception ex) {
            Logger.error(TAG,ex.getMessage());
        }
    }

    private static void loadChatBackgroundRunnable(final String backgroundPath, final ChatBackgroundCallback chatBackgroundCallback) {
        getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = FileUtils.loadBitmap(backgroundPath, false);
                // Stores the new bitmap with a count of 1, replacing any entry already under that
                // path.
                chatBackgrounds.put(backgroundPath, new Pair<Bitmap, Integer>(bitmap, 1));
                ScreenHolder.ChatNavigator.refresh();
                if (chatBackgroundCallback != null) {
                    chatBackgroundCallback.onLoaded(bitmap);
                }
            }
        });
    }

    public static void updateChatBackground(Conversation dest, String src, final ChatBackgroundCallback chatBackgroundCallback) {
        String backgroundPath = dest.getBackgroundPath();
        boolean destCached;
        // Locking the synchronized map's own monitor makes releasing src and claiming the
        // destination path one step for any other code that locks the map.
        synchronized (chatBackgrounds) {
            Pair<Bitmap, Integer> srcValue = chatBackgrounds.get(src);
            if (srcValue != null) {
                // Releases one use of the old path: a count of 2 becomes 1, and a count of 1
                // removes the bitmap from the cache.
                if (srcValue.second == 1) {
                    chatBackgrounds.remove(src);
                } else {
                    chatBackgrounds.put(src, new Pair<Bitmap, Integer>(srcValue.first, srcValue.second - 1));
                }
            }
            Pair<Bitmap, Integer> destValue = chatBackgrounds.get(backgroundPath);
            destCached = destValue != null;
            // A cached destination gains one user, e.g. 1 becomes 2, and no loading is needed.
            if (destCached) {
                chatBackgrounds.put(backgroundPath, new Pair<Bitmap, Integer>(destValue.first, destValue.second + 1));
            }
        }
        if (destCached) {
            ScreenHolder.ChatNavigator.refresh();
        } else {
            // An uncached destination is loaded in the background with a count of 1; the callback
            // is invoked only on this path, never for a cache hit.
            loadChatBackgroundRunnable(dest.getBackgroundPath(), chatBackgroundCallback);
        }
    }

    public static void loadChatBackground(Conversation conversation, final ChatBackgroundCallback chatBackgroundCallback) {
        final String backgroundPath = conversation.getBackgroundPath();
        // Loads only a path that is not cached; for an existing entry the count is not increased
        // and the callback is not called.
        if (!chatBackgrounds.containsKey(backgroundPath)) {
            loadChatBackgroundRunnable(backgroundPath, chatBackgroundCallback);
        }
    }

    public static Bitmap getChatBackgroundByBackgroundPath(String backgroundPath) {
        Pair<Bitmap, Integer> value = chatBackgrounds.get(backgroundPath);
        // Null while the path is absent, including while its load is still running.
        return value != null ? value.first : null;
    }

    public static void loadDefaultBackgroundRunnable() {
        try {
            Runnable dbRunnable = new Runnable() {
                @Override
                public void run() {
                    loadDefaultBackground();
                }
            };
            ZangiApplication.getMainExecutorService().execute(dbRunnable);
        } catch (Exception ex) {
            Logger.error(TAG,ex.getMessage());
        }
    }

    private static void loadDefaultBackground() {
        // The path comes from the account service, falling back to the configuration service and
        // then to a007.jpg.
        String def = ZangiEngine.getInstance2().getAccountService().getString("DEFAULT_BACKGROUND_PATH", ZangiEngine.getInstance2().getConfigurationService().getString("DEFAULT_BACKGROUND_PATH", "a007.jpg"));
        // The bitmap is loaded outside the lock, so readers wait only for the two assignments.
        Bitmap bg = FileUtils.loadBitmap(def, false);
        synchronized (bgLocker) {
            defBgPath = def;
            defBg = bg;
        }
    }

    public static Bitmap getDefaultBackground() {
        synchronized (bgLocker) {
            return defBg;
        }
    }

    public static String getDefaultBackgroundPath() {
        synchronized (bgLocker) {
            return defBgPath;
        }
    }

    public static void callFacebookLogout(Context context) {
        Session session = Session.getActiveSession();
        if (session != null) {
            // An active session is closed and its token cleared unless it is already closed.
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            // Without an active session, a new one is created, made active and closed, so a closed
            // session is active afterwards.
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
    }

    public static boolean checkPlayService() {
        // True only when Play services report SUCCESS; any other status counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Crashlytics crashlyticsKit = new Crashlytics();

        // Initialize Fabric with Crashlytics and its NDK kit.
        Fabric.with(this, crashlyticsKit, new CrashlyticsNdk());

        // Returns at once; the default background arrives later on the executor, so
        // getDefaultBackground returns null until then.
        loadDefaultBackgroundRunnable();

        Logger.debug(TAG,"Z_ENGINE TRY TO START");

        if(!ZangiEngine.getInstance2().isStarted()) {
            Logger.debug(TAG,"Z_ENGINE NOT STARTED, STARTING");

            // The full start, startEngine then startEngine2, happens only when the configuration
            // flag "continue" is true; otherwise neither runs here.
            if(ZangiEngine.getInstance2().getConfigurationService().getBoolean("continue", false)) {
                Logger.debug(TAG,"Z_ENGINE USER WAS LOGGED IN STARTING FULL ENGINE");
                ZangiEngine.getInstance2().startEngine();
                ZangiEngine.getInstance2().startEngine2();
            } else {
                Logger.debug(TAG,"Z_ENGINE USER WAS NOT LOGGED IN, PARTIAL START");
            }
        } else {
            Logger.debug(TAG,"Z_ENGINE ALREADY STARTED");
        }

        try {
            if (Fabric.isInitialized()) {
                // Both branches pass the same value getUserIdentifier returned; a null identifier
                // would throw from equals and be caught below.
                if (!ContactUtils.getUserIdentifier().equals("")) {
                    Crashlytics.setUserIdentifier(ContactUtils.getUserIdentifier());
                } else {
                    Crashlytics.setUserIdentifier("");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        this.sendBroadcast(new Intent("com.zalrebex.zangj.APPLICATION_LOW_MEMORY"));
        Logger.error(TAG,"!!!!!!!!!!!!!!!!!!!!!!APPLICATION_LOW_MEMORY!!!!!!!!!!!!!!!!!!!!!!");
    }

    synchronized public Tracker getTracker(TrackerType trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            // APP_TRACKER gets the app_tracker configuration and any other type the global one;
            // later calls return the same cached Tracker.
            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker(R.xml.app_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }
}
