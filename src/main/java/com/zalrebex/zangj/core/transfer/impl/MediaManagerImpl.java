package com.zalrebex.zangj.core.transfer.impl;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.ReachabilityChecker;
import com.zalrebex.zangj.core.manager.impl.ManagerBase;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.transfer.MediaManager;
import com.zalrebex.zangj.core.wrapper.ZangiWrapper;

/**
 * The signalling state: the device's connection, the chat engine's registration and whether the
 * app runs in the background.
 */
public class MediaManagerImpl extends ManagerBase implements MediaManager {
    private static final MediaManagerImpl INSTANCE = new MediaManagerImpl();
    private static final long FIRST_CHECK_PHASE_DURATION = 3 * 1000;
    private static final long SECOND_CHECK_PHASE_DURATION = 12 * 1000;
    private volatile boolean backgroundMode;

    public static MediaManagerImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isConnected() {
        return ZangiApplication.isNetworkConnected();
    }

    @Override
    public boolean isRegistered() {
        return ZangiEngine2.getInstance().getRegistrationService().isRegistered();
    }

    /**
     * Connected and not registered yet: the registration is under way.
     */
    @Override
    public boolean isRegistering() {
        return isConnected() && !isRegistered();
    }

    /**
     * The app's one signalling group.
     */
    @Override
    public long getGroupId() {
        return 0;
    }

    @Override
    public void setBackgroundMode(boolean backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    @Override
    public void onBackgroundModeChanged(boolean backgroundMode) {
        setBackgroundMode(backgroundMode);
    }

    @Override
    public long getFirstCheckPhaseActualDuration() {
        return FIRST_CHECK_PHASE_DURATION;
    }

    @Override
    public long getSecondCheckPhaseActualDuration() {
        return SECOND_CHECK_PHASE_DURATION;
    }

    /**
     * The chat transport hears of it and wakes its resenders.
     */
    @Override
    public void onConnectionLost() {
        MessagingService.getInstance().onConnectionState(false);
    }

    /**
     * Hands the engine the current network state, which makes it check its connection.
     */
    @Override
    public void sendPing() {
        ZangiWrapper.onNetChange(ReachabilityChecker.getReachability().getNetworkState());
    }
}
