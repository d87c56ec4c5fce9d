/*
 * Hands out the app's service singletons and starts or stops them as a group. Each getter fetches
 * its service from that implementation's getInstance and caches it in a field, and startEngine,
 * startEngine2 and stopEngine call isEnabled or isRetained through those getters, tracking
 * progress in the started and started2 flags. startEngine checks five services and launches the
 * native background service; startEngine2 checks nine more and does not depend on the first flag.
 * The class also copies bundled key files from assets and keeps two clock offsets, one from
 * server-supplied times and one from an NTP query.
 */
package com.zalrebex.zangj;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Vibrator;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.ProfileStore;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.core.transfer.BackgroundService;
import com.zalrebex.zangj.core.transfer.BlockService;
import com.zalrebex.zangj.core.transfer.ConfigurationService;
import com.zalrebex.zangj.core.transfer.ContactService;
import com.zalrebex.zangj.core.transfer.ContactStore;
import com.zalrebex.zangj.core.transfer.MediaControl;
import com.zalrebex.zangj.core.transfer.MediaManager;
import com.zalrebex.zangj.core.transfer.MessagingService;
import com.zalrebex.zangj.core.transfer.MuteManager;
import com.zalrebex.zangj.core.transfer.NetworkService;
import com.zalrebex.zangj.core.transfer.ProfileManager;
import com.zalrebex.zangj.core.transfer.RecentService;
import com.zalrebex.zangj.core.transfer.RegistrationService;
import com.zalrebex.zangj.core.transfer.SettingsService;
import com.zalrebex.zangj.core.transfer.SoundService;
import com.zalrebex.zangj.core.transfer.SyncService;
import com.zalrebex.zangj.core.transfer.TransferManager;
import com.zalrebex.zangj.core.manager.impl.BackgroundDownloader;
import com.zalrebex.zangj.core.manager.impl.BlockNumberManager;
import com.zalrebex.zangj.core.transfer.impl.ConfigurationManager;
import com.zalrebex.zangj.core.transfer.impl.ContactManager;
import com.zalrebex.zangj.core.transfer.impl.ContactStoreManager;
import com.zalrebex.zangj.core.transfer.impl.MediaControlImpl;
import com.zalrebex.zangj.core.transfer.impl.MediaManagerImpl;
import com.zalrebex.zangj.core.transfer.impl.MessagingServiceImpl;
import com.zalrebex.zangj.core.transfer.impl.NetworkManager;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.transfer.impl.RecentManager;
import com.zalrebex.zangj.core.manager.impl.RegistrationManager;
import com.zalrebex.zangj.core.manager.impl.SettingsManager;
import com.zalrebex.zangj.core.transfer.impl.SoundServiceImpl;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.transfer.impl.TransferManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;

public class ZangiEngine2 {

    private static final String TAG = ZangiEngine2.class.getCanonicalName();
    /**
     * getInstance returns this field as it stands; nothing in this class assigns it.
     */
    protected static ZangiEngine2 instance;
    protected final NotificationManager notificationManager;
    protected Activity activity;
    /**
     * started covers startEngine and stopEngine; started2 covers startEngine2 and is cleared only
     * by stopEngine.
     */
    protected boolean started,started2;
    /**
     * Starts true, so isBackgroundMode and isInBackground report background until
     * setBackgroundMode(false) is called.
     */
    protected boolean backgroundMode = true;
    protected ConfigurationService configurationService;
    protected ContactStore contactStore;
    protected MediaManager mediaManager;
    protected SoundService soundService;
    protected AccountManager accountManager;
    protected MessagingService messagingService;
    protected ContactService contactService;
    protected RecentService recentService;
    protected SettingsService settingsService;
    protected MediaControl mediaControl;
    protected TransferManager transferManager;
    protected BlockService blockService;
    protected BackgroundDownloader backgroundDownloader;
    protected volatile NetworkService networkService;
    protected final Vibrator vibrator;
    /**
     * Read by both getCurrentActivity and getWaitingActivity, written only by setWaitingActivity.
     */
    private Activity waitingActivity;
    /**
     * Written only by correctServerTime; its magnitude decides whether the next server time is
     * used.
     */
    private static long serverTimeDelta = 0L;
    /**
     * volatile because syncNetworkTime writes these on an executor thread, while getNetworkDelta
     * can be called from any thread.
     */
    private static volatile long networkTime = 0L;
    private static volatile long networkDelta = 0L;


    protected ZangiEngine2() {
        Context c = ZangiApplication.getContext();
        // Without an application context the notification manager is null, and stopEngine then
        // skips cancelling notifications; the vibrator is always null here.
        notificationManager = c != null ? (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE) : null;
        vibrator = null;
    }

    /**
     * Copies both key files into the directory path; a file that already exists there is left
     * untouched, so repeat calls only check for them.
     */
    public static void copyPemFiles(String path, AssetManager manager) {
        String filename = "public.pem";
        copyAssetFile(path, filename, manager);
        filename = "public-packet.pem";
        copyAssetFile(path, filename, manager);
    }

    private static void copyAssetFile(String path, String filename, AssetManager manager) {
        try {
            // Target is path joined to filename with a slash, e.g. path "/data/keys" gives
            // "/data/keys/public.pem".
            File file = new File(String.format("%s/%s", path, filename));
            // Existence is the only check, so a partly written file would be kept for good; the
            // delete in the catch below prevents that.
            if (!file.exists()) {
                InputStream in = manager.open(filename);
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // Copies in 1 KB chunks until read returns -1 at end of stream.
                        byte[] buf = new byte[1024];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    } finally {
                        out.close();
                    }
                } catch (IOException e) {
                    // Removes the partial copy so the next call finds no file and copies again,
                    // then rethrows so the outer catch logs the error.
                    file.delete();
                    throw e;
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            // Every IOException, from opening the asset or from the copy, ends here, so none
            // reaches the caller.
            Logger.error(TAG,e.getMessage(), e);
        }
    }

    public static ZangiEngine2 getInstance() {
        return instance;
    }

    public synchronized boolean startEngine() {
        Logger.debug(TAG,"Engine start");

        boolean result = true;

        if (started) {
            Logger.debug(TAG, "Engine start mStarted");
        } else {
            // Uses & rather than && so every isEnabled call runs even after one returns false;
            // with && a false configuration check would skip the other four calls.
            result &= getConfigurationService().isEnabled() &
                    getContactService().isEnabled() &
                    getCoreService().isEnabled() &
                    getGroupService().isEnabled() &
                    getRegistrationService().isEnabled();

            Logger.debug(TAG, "Engine start ");
            if (result) {
                Logger.debug(TAG, "Engine start success");
                // The native service is started only when all five checks passed and it is not
                // already running; getNativeServiceClass lets a subclass choose the service class.
                if (!ZangiNativeService.isRunning()) {
                    Context c = ZangiApplication.getContext();
                    c.startService(new Intent(c, getNativeServiceClass()));
                }
            } else {
                Logger.error(TAG, "Failed to start services");
            }
            // Set whether or not the checks passed, so a later call only logs and returns true
            // without checking again until stopEngine clears the flag.
            started = true;
        }
        return result;
    }

    public synchronized boolean startEngine2() {

        boolean result = true;

        Logger.debug(TAG,"Engine start2 success");
        if (started2) {
            Logger.debug(TAG, "Engine start2 mStarted2");
        } else {
            Logger.debug(TAG,"start2");
            // Same non-short-circuit & as startEngine, so all nine isEnabled calls run.
            result &= getAccountService().isEnabled() &
                    getProfileService().isEnabled() &
                    getMessageService().isEnabled() &
                    getPresenceService().isEnabled() &
                    getCallService().isEnabled() &
                    getMediaService().isEnabled() &
                    getSettingsService().isEnabled() &
                    getSyncService().isEnabled() &
                    getNetworkService().isEnabled();
            started2 = true;
            Logger.debug(TAG,"Engine start2 success");
        }
        return result;
    }

    public synchronized boolean stopEngine() {
        boolean result = true;
        // Only started is tested: if startEngine never ran, this returns true at once even when
        // started2 is set.
        if (!started) {
            return result; //already stopped
        }
        // All fourteen isRetained calls run because of &; each getter also re-fetches and
        // re-caches its service just before the fields below are cleared.
        result &= getRegistrationService().isRetained() &
                getMessageService().isRetained() &
                getConfigurationService().isRetained() &
                getAccountService().isRetained() &
                getGroupService().isRetained() &
                getProfileService().isRetained() &
                getContactService().isRetained() &
                getPresenceService().isRetained() &
                getCoreService().isRetained() &
                getCallService().isRetained() &
                getMediaService().isRetained() &
                getSettingsService().isRetained() &
                getSyncService().isRetained() &
                getNetworkService().isRetained();

        if (!result) {
            Logger.error(TAG,"Failed to stop services");
        }

        // Nine cached references are dropped; settingsService, mediaControl, transferManager,
        // blockService and backgroundDownloader keep theirs, though the getters fetch from
        // getInstance on each call anyway.
        configurationService = null;
        contactStore = null;
        mediaManager = null;
        soundService = null;
        accountManager = null;
        contactService = null;
        messagingService = null;
        recentService = null;
        networkService = null;
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        started = false;
        started2 = false;
        return result;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setMainActivity(Activity activity) {
        setActivity(activity);
    }

    public Activity getMainActivity() {
        return getActivity();
    }

    /**
     * Prefers the activity set through setActivity, setMainActivity or setTopActivity, falling
     * back to the application context when none is set.
     */
    public Context getContext() {
        return  (activity != null) ? activity : ZangiApplication.getContext();
    }

    public SettingsService getCoreService() {
        // Each getter of this form reads the implementation's getInstance on every call and stores
        // the result, so the field holds what the last call returned until stopEngine clears it.
        return settingsService = SettingsManager.getInstance();
    }

    public ConfigurationService getConfigurationService() {
        return configurationService = ConfigurationManager.getInstance();
    }

    public MessagingService getRegistrationService() {
        return messagingService = MessagingServiceImpl.getInstance();
    }

    public RecentService getPresenceService() {
        return recentService = RecentManager.getInstance();
    }

    public ContactService getMessageService() {
        return contactService = ContactManager.getInstance();
    }

    public AccountManager getAccountService() {
        return accountManager = StoragePaths.getAccountManager();
    }

    public ContactStore getContactService() {
        return contactStore = ContactStoreManager.getInstance();
    }

    public MediaManager getGroupService() {
        return mediaManager = MediaManagerImpl.getInstance();
    }

    public SoundService getProfileService() {
        return soundService = SoundServiceImpl.getInstance();
    }

    public MediaControl getCallService() {
        return mediaControl = MediaControlImpl.getInstance();
    }

    public TransferManager getMediaService() {
        return transferManager = TransferManagerImpl.getInstance();
    }

    public BackgroundService getStorageService() {
        return backgroundDownloader = BackgroundDownloader.getInstance();
    }

    public SyncService getSyncService() {
        // This getter and getNotificationService return the instance without caching it in a
        // field.
        return ProfileNameUtils.getInstance();
    }

    public RegistrationService getNotificationService() {
        return RegistrationManager.getInstance();
    }

    public BlockService getSettingsService() {
        return blockService = BlockNumberManager.getInstance();
    }

    public NetworkService getNetworkService() {
        return networkService = NetworkManager.getInstance();
    }

    /**
     * Other names that callers use for the getters above.
     */
    public ConfigurationService getConnectionService() {
        return getConfigurationService();
    }

    public ConfigurationService getConfigService() {
        return getConfigurationService();
    }

    public ConfigurationService getSettings() {
        return getConfigurationService();
    }

    public MessagingService getMessagingService() {
        return getRegistrationService();
    }

    public AccountManager getAccountManager() {
        return getAccountService();
    }

    public MediaManager getMediaManager() {
        return getGroupService();
    }

    public RecentService getRecentService() {
        return getPresenceService();
    }

    public SoundService getSoundService() {
        return getProfileService();
    }

    public TransferManager getTransferManager() {
        return getMediaService();
    }

    public TransferManager getStickerService() {
        return getMediaService();
    }

    public BlockService getBlockService() {
        return getSettingsService();
    }

    public ContactService getContactsManager() {
        return getMessageService();
    }

    /**
     * Returns the AccountManager from getAccountService, not the contactStore field.
     */
    public AccountManager getContactStore() {
        return getAccountService();
    }

    public ProfileManager getProfileManager() {
        return ProfileNameUtils.getInstance();
    }

    public ProfileStore getProfileStore() {
        return ProfileNameUtils.getInstance();
    }

    /**
     * Comes from SettingsManager.getInstance, the same source getCoreService uses, seen through
     * its MuteManager type.
     */
    public MuteManager getMuteManager() {
        return SettingsManager.getInstance();
    }

    public SoundService getSoundManager() {
        return getProfileService();
    }

    public SoundService getCallSoundManager() {
        return getProfileService();
    }

    public SoundService getMediaPlayerService() {
        return getProfileService();
    }

    public SoundService.Tone getRingbackToneService() {
        return getProfileService().getRingbackTone();
    }

    public MessagingService getPresenceManager() {
        return getRegistrationService();
    }

    public AccountManager getNumberManager() {
        return getAccountService();
    }

    public AccountManager getZangiNumberService() {
        return getAccountService();
    }

    public AccountManager getMessageStatusStorage() {
        return getAccountService();
    }

    /** The most recently resumed screen (AbstractZangiActivity.onResume sets it). */
    public Activity getCurrentActivity() {
        // Returns the same field as getWaitingActivity.
        return waitingActivity;
    }

    public Activity getTopActivity() {
        return activity;
    }

    public void setTopActivity(Activity activity) {
        setActivity(activity);
    }

    public boolean isInBackground() {
        return isBackgroundMode();
    }

    public Class<? extends ZangiNativeService> getNativeServiceClass() {
        return ZangiNativeService.class;
    }

    /**
     * Synchronized on the engine like startEngine and stopEngine, so a mode change does not
     * interleave with them.
     */
    public synchronized void setBackgroundMode(boolean backgroundMode) {
        Logger.debug(TAG,"!!!!!Set Background mode=" + backgroundMode);
        this.backgroundMode = backgroundMode;
    }

    public boolean isBackgroundMode() {
        return backgroundMode;
    }

    public Activity getWaitingActivity() {
        return waitingActivity;
    }

    public void setWaitingActivity(Activity waitingActivity) {
        this.waitingActivity = waitingActivity;
    }

    public static long getNetworkDelta() {
        return networkDelta;
    }

    public static void correctServerTime(long time)  {

        // Zero or negative times are ignored and leave the delta unchanged.
        if (time <= 0) return;

        // Recomputes when no delta is stored yet or the stored one is 200 ms or more in either
        // direction; a stored value from 1 to 199 in magnitude is kept.
        if (Math.abs(serverTimeDelta) <= 0 || Math.abs(serverTimeDelta) >= 200) {
            long delta = System.currentTimeMillis() - time;
            // The stored value is the plain offset plus 900: with now 10,000 and time 9,500 the
            // logged delta is 500 and serverTimeDelta becomes 1,400, which is 200 or more, so the
            // next call recomputes it.
            serverTimeDelta = System.currentTimeMillis() - (time - 900);
            Logger.debug(TAG, "server time = " + time + ", delta = " + delta + ", corrected delta = " + serverTimeDelta);
        } else {
            Logger.debug(TAG, "server time = " + time + ", calculated delta = " + serverTimeDelta);
        }
    }

    public static void syncNetworkTime() {
        // The host lookup and NTP request block, so they run on the application's main executor
        // instead of the calling thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                String TIME_SERVER = "time-a.nist.gov";
                NTPUDPClient timeClient = new NTPUDPClient();
                // A server that does not answer within 3,000 ms makes getTime throw, which the
                // IOException catch below logs.
                timeClient.setDefaultTimeout(3000);
                InetAddress inetAddress;
                try {
                    inetAddress = InetAddress.getByName(TIME_SERVER);
                    // Uses the server's receive timestamp from the reply, converted to Java
                    // milliseconds.
                    long returnTime = timeClient.getTime(inetAddress).getMessage().getReceiveTimeStamp().getTime();   //server time
                    networkTime = returnTime;
                    // Positive when the local clock is ahead: local 1,000,500 against server
                    // 1,000,000 gives 500.
                    networkDelta = System.currentTimeMillis() - networkTime;
                    Logger.debug(TAG, "network time = " + returnTime + ", delta = " + networkDelta);
                } catch (IOException e) {
                    // On failure networkTime and networkDelta keep their previous values, 0 before
                    // any successful sync.
                    Logger.error(TAG, e.toString());
                } finally {
                    // Closes the client's socket on success and failure alike.
                    timeClient.close();
                }
            }
        };
        ZangiApplication.getMainExecutorService().submit(r);
    }

}
