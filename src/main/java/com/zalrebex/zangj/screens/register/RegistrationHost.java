/*
 * Contract between the registration fragments and their activity. It covers which
 * RegistrationScreen to show, the toolbar, title and back icon, and registration state the screens
 * set and read: country, password, user number, and the new-user and auto-PIN flags.
 */
package com.zalrebex.zangj.screens.register;

public interface RegistrationHost {
    void show(RegistrationActivity.RegistrationScreen screen);

    void setToolbarVisibility(boolean visible);

    void setTitle(int resId);

    boolean goBackTo(RegistrationActivity.RegistrationScreen screen);

    String getCountryName();

    void setCountryCode(String countryCode);

    void setCountryName(String countryName);

    void setCountryIso(String countryIso);

    void setSignInWithPassword(boolean visible);

    void setPassword(String password);

    String getPassword();

    boolean getSignInWithPassword();

    /**
     * Called by the onboarding carousel when next is pressed on its last page.
     */
    void gettingStartedEnded();

    void setIsAutoPinSuccessful(boolean value);

    void setIsGeneratedPassword(boolean value);

    void setIsNewUser(boolean value);

    void setUserNumber(String userID);

    String getUserID();

    void setBackIconVisibility(boolean visibility);

    boolean isPasswordManuallyMode();
    boolean isNewUser();
}
