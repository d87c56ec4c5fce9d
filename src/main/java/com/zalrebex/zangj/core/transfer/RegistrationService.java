package com.zalrebex.zangj.core.transfer;

/**
 * Account registration with the server.
 */
public interface RegistrationService extends ServiceModule {
}
