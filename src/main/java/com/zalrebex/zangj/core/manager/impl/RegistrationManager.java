package com.zalrebex.zangj.core.manager.impl;

import com.zalrebex.zangj.core.transfer.RegistrationService;

/**
 * Registration with the app's server, through its HTTP client.
 */
public class RegistrationManager implements RegistrationService {
    private static final RegistrationManager INSTANCE = new RegistrationManager();

    public static RegistrationManager getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isEnabled() {
        return ZangiHttpClient.getInstance().start();
    }

    @Override
    public boolean isRetained() {
        return ZangiHttpClient.getInstance().stop();
    }
}
