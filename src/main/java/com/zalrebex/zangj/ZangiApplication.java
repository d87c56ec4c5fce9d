/*
 * Holds process-wide Android handles in static fields and hands them out through static getters.
 * onCreate stores the instance, the application context and a main-thread handler. It also
 * installs a lifecycle tracker that sets the engine's background mode as screens go to the
 * background or foreground, and isAppInBackground reads that mode back. Every system-service
 * getter and the network check go through the stored context, so they work only after onCreate.
 * Wake locks come in two kinds: a timed one made anew on each call, and a single held lock guarded
 * by the class monitor.
 */
package com.zalrebex.zangj;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.zalrebex.zangj.core.contacts.ActivityLifecycleTracker;
import com.zalrebex.zangj.core.transfer.impl.ZangiCommonStorageService;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's context, main handler, executor, wake locks, system services and device checks, kept
 * statically from onCreate on. getMainExecutorService() and its other names are one executor.
 */
public class ZangiApplication extends Application {

    private static ZangiApplication instance;
    private static Context context;
    /**
     * A cached pool makes threads on demand and reuses idle ones, so tasks never wait behind each
     * other; all four executor getters return it.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static Handler mainHandler;
    /**
     * Created on the first acquirePowerLock and kept for the life of the process; every access is
     * synchronized on the class.
     */
    private static PowerManager.WakeLock powerLock;
    private final ZangiCommonStorageService commonStorageService = new ZangiCommonStorageService();

    public static ZangiApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        context = getApplicationContext();
        mainHandler = new Handler(Looper.getMainLooper());
        // The tracker calls this listener with the activity that crosses the boundary; the engine
        // flag it sets is what isAppInBackground returns.
        ActivityLifecycleTracker.install(this).addListener(new ActivityLifecycleTracker.ForegroundListener() {
            @Override
            public void onForeground(Activity activity) {
                ZangiEngine.getInstance2().setBackgroundMode(false);
            }

            @Override
            public void onBackground(Activity activity) {
                ZangiEngine.getInstance2().setBackgroundMode(true);
            }
        });
    }

    public ZangiCommonStorageService getZangiCommonStorageService() {
        return commonStorageService;
    }

    public static Context getContext() {
        return context;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static ExecutorService getMainExecutorService() {
        return executor;
    }

    public static ExecutorService getMainTaskExecutor() {
        return executor;
    }

    public static ExecutorService getTaskExecutor() {
        return executor;
    }

    public static ExecutorService getAppExecutor() {
        return executor;
    }

    /**
     * The engine's background mode, which the screens coming and going set.
     */
    public static boolean isAppInBackground() {
        return ZangiEngine.getInstance2().isInBackground();
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static PowerManager getPowerManager() {
        return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    public static SensorManager getSensorManager() {
        return (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static Vibrator getVibratorManager() {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static boolean isDeviceScreenOn() {
        // Interactive is the platform's term for a screen that is on and ready for the user.
        return getPowerManager().isInteractive();
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity manager and the lack of an active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Wakes the CPU for the given milliseconds; the lock releases itself.
     */
    public static void acquirePartialWakeLock(int timeout) {
        // A new lock is made on each call, so overlapping calls each hold their own lock until its
        // timeout ends.
        getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zangi:partial").acquire(timeout);
    }

    /**
     * Holds the CPU awake until releasePowerLock(); a second acquire keeps the one lock.
     */
    public static synchronized void acquirePowerLock() {
        if (powerLock == null) {
            powerLock = getPowerManager().newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zangi:power");
            // Not reference counted: one release ends the hold however many times acquire ran, and
            // acquiring an already held lock adds nothing.
            powerLock.setReferenceCounted(false);
        }
        powerLock.acquire();
    }

    public static synchronized void releasePowerLock() {
        // Because of the isHeld check, a release without an earlier acquire, or a second release,
        // does nothing.
        if (powerLock != null && powerLock.isHeld()) {
            powerLock.release();
        }
    }

    /**
     * Returns a context whose resources use the language code and the font size chosen in the
     * settings (changeFontScale stores it and ends the process, so that every screen starts with it).
     */
    public static Context setLocale(Context base, String language) {
        Locale locale = new Locale(language);
        // This also changes the process-wide default locale, which code outside the returned
        // context sees as well.
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Falls back to the base configuration's scale when no FONT_SCALE_SIZE is stored.
        configuration.fontScale = ZangiEngine.getInstance2().getConfigurationService().getFloat("FONT_SCALE_SIZE", configuration.fontScale);
        return base.createConfigurationContext(configuration);
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getModelSDKString() {
        return Build.MANUFACTURER + " " + Build.MODEL + " SDK " + Build.VERSION.SDK_INT;
    }

    private static boolean isManufacturer(String name) {
        // The match ignores case, and the result is false when the build gives no manufacturer.
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase(name);
    }

    public static boolean isHuawei() {
        return isManufacturer("huawei");
    }

    public static boolean isMeizu() {
        return isManufacturer("meizu");
    }

    public static boolean isXiaomi() {
        return isManufacturer("xiaomi");
    }

    public static boolean isUlefone() {
        return isManufacturer("ulefone");
    }
}
