/*
 * Default lifecycle for the managers: start and stop return true, and the ServiceModule checks
 * isEnabled and isRetained simply call them. A subclass that overrides start or stop therefore
 * also changes those answers and runs its own body on each check; for example,
 * ProfileNameUtils.stop clears its profile cache. The four accessors ask the ZangiEngine2
 * singleton at call time, so no service is held in a field.
 */
package com.zalrebex.zangj.core.manager.impl;

import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.core.transfer.ConfigurationService;
import com.zalrebex.zangj.core.transfer.ContactService;
import com.zalrebex.zangj.core.transfer.MediaManager;
import com.zalrebex.zangj.core.transfer.ServiceModule;

/**
 * Base of the managers: start()/stop() are their lifecycle, and they reach the engine's storage,
 * connection, contacts and settings.
 */
public abstract class ManagerBase implements ServiceModule {

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    /**
     * Each isEnabled check runs start() again, with any side effects of an override.
     */
    @Override
    public boolean isEnabled() {
        return start();
    }

    /**
     * Each isRetained check runs stop() again, with any side effects of an override.
     */
    @Override
    public boolean isRetained() {
        return stop();
    }

    public AccountManager getAccount() {
        return ZangiEngine2.getInstance().getAccountService();
    }

    public MediaManager getMedia() {
        return ZangiEngine2.getInstance().getGroupService();
    }

    public ContactService getNetwork() {
        return ZangiEngine2.getInstance().getMessageService();
    }

    public ConfigurationService getPreferences() {
        return ZangiEngine2.getInstance().getConfigurationService();
    }
}
