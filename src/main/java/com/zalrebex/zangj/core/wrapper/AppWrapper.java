/*
 * Connects, reconnects, unregisters and stops the native calling session by passing each call to
 * the static ZangiWrapper methods and turning their integer codes into booleans. start, reconnect
 * and unRegister share this object's lock, so only one of them runs at a time on a given instance.
 */
package com.zalrebex.zangj.core.wrapper;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.contacts.AudioProcessSettingsProvider;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.model.http.AudioProcessSettings;

public class AppWrapper extends DataHolder {

    private static final String logTag = AppWrapper.class.getCanonicalName();

    public synchronized boolean start(final String host, final int port, final String user,
                                      final String password, final String sipDomain, String displayName,
                                      final String model, final int serverType, final int flags, boolean disablePeerConnectionCheck, boolean haveCDA, boolean bkMode) {
        AudioProcessSettings settings = AudioProcessSettingsProvider.loadSettings();
        // The native start call takes its switches as ints, so each boolean becomes 1 for true and
        // 0 for false; for example haveCDA=true passes needCDA=1.
        int disablePN = disablePeerConnectionCheck ? 1 : 0;
        int needCDA = haveCDA ? 1 : 0;
        int bk = bkMode ? 1 : 0;
        Logger.d(logTag, "bkMode=" + bkMode);
        int result = ZangiWrapper.start(host, port, user, password, sipDomain, displayName, model, "4.3.6", ZangiApplication.getModelSDKString(), "z", "protimeSip", serverType, flags, settings, disablePN, needCDA, bk);
        Logger.i(logTag, "start result is" + result);
        // Only a native code of 0 counts as success; any other value, negative or positive, gives
        // false.
        return result == 0;
    }

    public synchronized boolean reconnect(int flag) {
        Logger.d(logTag, "!!!!!AppWrapper.reconnect start");
        // Unlike start and unRegister, success here is any result above zero, so both 0 and
        // negative codes give false.
        boolean	result = ZangiWrapper.reconnect(flag) > 0 ? true : false;
        Logger.d(logTag, "!!!!!AppWrapper.reconnect end result=" + result);
        return result;
    }

    public synchronized boolean unRegister(boolean disablePN) {
        Logger.d(logTag, "!!!!!AppWrapper.unRegister");
        return ZangiWrapper.unRegister(disablePN) == 0;
    }

    public boolean stop() {
        int result = ZangiWrapper.stop();
        // Shared native state is reset whether or not the stop call reported success.
        ZangiWrapper.State.reset();
        Logger.i(logTag, "stop result is" + result);
        return result == 0;
    }
}
