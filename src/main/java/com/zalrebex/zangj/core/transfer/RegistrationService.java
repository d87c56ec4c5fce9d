package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.callbacks.RegistrationCallback;

/**
 * Account registration with the server.
 */
public interface RegistrationService extends ServiceModule {
    /**
     * Asks the server to send a verification code to the number, by SMS or, with audio, by a call.
     */
    void getVerify(String number, String language, boolean audio, RegistrationCallback callback);

    /**
     * Checks a code without setting a password.
     */
    void checkVerifyCode(String number, String pin, boolean audio, RegistrationCallback callback);

    /**
     * Sets the password with the code, then logs in with it and keeps the credentials.
     */
    void registerWithVerifyCode(String number, String password, String pin, boolean audio, RegistrationCallback callback);

    /**
     * Logs in with a password and keeps the credentials.
     */
    void login(String number, String password, RegistrationCallback callback);
}
