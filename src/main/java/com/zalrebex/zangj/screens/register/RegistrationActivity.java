/*
 * Runs the registration flow as a series of steps. show maps each RegistrationScreen to a fragment
 * or an action, and every step fragment reads and writes the shared number, password and flags
 * through the RegistrationHost methods. Those fields survive recreation through the reg_* bundle
 * keys. Steps after the first fragment are named back-stack entries, which goBackTo uses to return
 * to an earlier step. The flow ends at FINISH_ACTIVITY_WITH_RESULT, which returns SHOW_HOME_SCREEN
 * to the caller.
 */
package com.zalrebex.zangj.screens.register;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.callbacks.RegistrationCallback;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.navigation.NavigationType;
import com.zalrebex.zangj.screens.settings.more.settings.MyAccountFragment;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Hosts the registration steps: the getting-started carousel, the phone number, the password, the
 * verification code, the permission explanations and the profile. Each RegistrationScreen is one
 * step; the result tells MainZangiActivity to show home.
 */
public class RegistrationActivity extends AppModeNotifierActivity implements RegistrationHost {

    /**
     * The steps and actions that show can take. ENTER_USER_ID, RESET_PASSWORD,
     * CHECK_ID_AND_PASSWORD, CONFIRM_FORGOTTEN_PASSWORD, the permission steps and
     * ADD_PROFILE_SCREEN show a fragment. LOGIN_USER, HTTP_REGISTRATION_OK and
     * FINISH_ACTIVITY_WITH_RESULT run actions instead.
     */
    public enum RegistrationScreen {
        ENTER_USER_ID, CHECK_ID_AND_PASSWORD, LOGIN_USER, RESET_PASSWORD, CONFIRM_FORGOTTEN_PASSWORD,
        AUTO_PIN_SUCCESS_SCREEN, HTTP_REGISTRATION_OK, ADD_PROFILE_SCREEN, STORAGE_PERMISSION_SCREEN,
        CONTACTS_PERMISSION_SCREEN, FINISH_ACTIVITY_WITH_RESULT
    }

    /**
     * State shared by the steps through the host methods. Each field except passwordManuallyMode
     * is written to and read from the saved-state bundle.
     */
    private String countryCode;
    private String countryName;
    private String countryIso;
    private String password;
    private String userNumber;
    private boolean signInWithPassword;
    private boolean autoPinSuccessful;
    private boolean generatedPassword;
    private boolean newUser;
    private boolean passwordManuallyMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The flag comes from the launching intent and is read again on each creation. At
        // HTTP_REGISTRATION_OK it decides whether to finish right away or go on to the contacts
        // permission step.
        passwordManuallyMode = getIntent().getBooleanExtra("BUNDLE_REGISTRATION_IS_PASSWORD_MANUALLY_MODE", false);
        // a new password is set for the number that is signed in
        userNumber = ContactUtils.getUserIdentifier();
        // On recreation only the fields are restored. The fragment manager puts back the shown
        // step and its back stack, so calling show here would stack a second copy of the step.
        if (savedInstanceState != null) {
            countryCode = savedInstanceState.getString("reg_country_code");
            countryName = savedInstanceState.getString("reg_country_name");
            countryIso = savedInstanceState.getString("reg_country_iso");
            password = savedInstanceState.getString("reg_password");
            // If the bundle has no number under this key, the signed-in identifier read above is
            // kept.
            userNumber = savedInstanceState.getString("reg_user_number", userNumber);
            signInWithPassword = savedInstanceState.getBoolean("reg_sign_in_with_password");
            autoPinSuccessful = savedInstanceState.getBoolean("reg_auto_pin_successful");
            generatedPassword = savedInstanceState.getBoolean("reg_generated_password");
            newUser = savedInstanceState.getBoolean("reg_new_user");
            return;
        }
        // The step to start at comes from the intent. A missing extra starts at ENTER_USER_ID. For
        // that first step, the getting-started carousel comes first until its end flag is stored.
        RegistrationScreen screen = (RegistrationScreen) getIntent().getSerializableExtra("BUNDLE_REGISTRATION_ENUM_KEY");
        if (screen == RegistrationScreen.ENTER_USER_ID && !getConfigurationService().getBoolean("GETTING_STARTED_IS_ENDED", false)) {
            showFragment(new GettingStartedFragment(), null);
        } else {
            show(screen == null ? RegistrationScreen.ENTER_USER_ID : screen);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("reg_country_code", countryCode);
        outState.putString("reg_country_name", countryName);
        outState.putString("reg_country_iso", countryIso);
        outState.putString("reg_password", password);
        outState.putString("reg_user_number", userNumber);
        outState.putBoolean("reg_sign_in_with_password", signInWithPassword);
        outState.putBoolean("reg_auto_pin_successful", autoPinSuccessful);
        outState.putBoolean("reg_generated_password", generatedPassword);
        outState.putBoolean("reg_new_user", newUser);
    }

    @Override
    public void show(RegistrationScreen screen) {
        // The screen must not be null, because a switch on a null enum throws. onCreate maps a
        // missing extra to ENTER_USER_ID for this reason.
        switch (screen) {
            case ENTER_USER_ID:
                showFragment(new EnterNumberFragment(), screen);
                break;
            case RESET_PASSWORD:
                showFragment(new EnterPasswordFragment(), screen);
                break;
            case CONFIRM_FORGOTTEN_PASSWORD:
                // The random value is 60 bits, from 0 to 2^60−1, written in base 36, which gives
                // at most 12 characters since 36^12 is larger than 2^60. Small values give shorter
                // text; for example, 35 gives "z".
                setPassword(new BigInteger(60, new SecureRandom()).toString(36));
                setIsGeneratedPassword(true);
                // falls through: the code confirms the number and sets the generated password
            case CHECK_ID_AND_PASSWORD:
                showFragment(new EnterPinFragment(), screen);
                break;
            case LOGIN_USER:
                // The login uses the number and password held now, and its result arrives later
                // through the callback.
                ZangiEngine.getInstance2().getNotificationService().login(userNumber, password, new RegistrationCallback() {
                    @Override
                    public Object onPreExecute() {
                        return null;
                    }

                    @Override
                    public Object onPostExecute(ServiceResult<?> result) {
                        // On success the flow goes on. On failure the user stays on the current
                        // step: a null result shows the not-connected message, and any other
                        // failure says the number or password is invalid.
                        if (result != null && result.isOk()) {
                            show(RegistrationScreen.HTTP_REGISTRATION_OK);
                        } else {
                            Toast.makeText(RegistrationActivity.this, result == null ? R.string.not_connected : R.string.number_or_password_invalid, Toast.LENGTH_LONG).show();
                        }
                        return null;
                    }
                });
                break;
            case HTTP_REGISTRATION_OK:
                // MainZangiActivity logs the engine in with the credentials that were kept
                sendBroadcast(new Intent("com.zalrebex.zangj.Login"));
                show(passwordManuallyMode ? RegistrationScreen.FINISH_ACTIVITY_WITH_RESULT : RegistrationScreen.CONTACTS_PERMISSION_SCREEN);
                break;
            case AUTO_PIN_SUCCESS_SCREEN:
            case STORAGE_PERMISSION_SCREEN:
            case CONTACTS_PERMISSION_SCREEN:
                // The three steps share PermissionsFragment, which reads which step it is from the
                // enum put under this key.
                Bundle permission = new Bundle();
                permission.putSerializable("reg_permisison_id", screen);
                showFragment(Fragment.instantiate(this, PermissionsFragment.class.getName(), permission), screen);
                break;
            case ADD_PROFILE_SCREEN:
                Bundle profile = new Bundle();
                // The flag lets MyAccountFragment know it is opened as a registration step.
                profile.putBoolean("is_from_registration", true);
                showFragment(Fragment.instantiate(this, MyAccountFragment.class.getName(), profile), screen);
                break;
            case FINISH_ACTIVITY_WITH_RESULT:
                // The "continue" flag is stored before finishing. The result extra tells the
                // caller to show home.
                getConfigurationService().putBoolean("continue", true, true);
                setResult(RESULT_OK, new Intent().putExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY", NavigationType.SHOW_HOME_SCREEN));
                finish();
                break;
        }
    }

    /**
     * The first step goes in without a back-stack entry; the others are named after their screen.
     */
    private void showFragment(Fragment fragment, RegistrationScreen screen) {
        FragmentManager manager = getSupportFragmentManager();
        // An empty container means this is the first fragment, so there is nothing to go back to.
        // For example, the carousel goes in with no entry, and the number step that replaces it
        // gets the entry "ENTER_USER_ID", so back returns to the carousel.
        if (manager.findFragmentById(R.id.main_layout_general) == null) {
            manager.beginTransaction().replace(R.id.main_layout_general, fragment).commit();
        } else {
            // A null screen, as the carousel passes when it is not first, gives an unnamed entry
            // that goBackTo cannot find by name.
            String name = screen == null ? null : screen.name();
            manager.beginTransaction().replace(R.id.main_layout_general, fragment).addToBackStack(name).commit();
        }
    }

    @Override
    public boolean goBackTo(RegistrationScreen screen) {
        FragmentManager manager = getSupportFragmentManager();
        // Entries are matched by the screen names that showFragment gave them. Popping with flag 0
        // removes only the entries above the match, so that screen is shown again. For example,
        // with entries [ENTER_USER_ID, CHECK_ID_AND_PASSWORD], goBackTo(ENTER_USER_ID) pops
        // CHECK_ID_AND_PASSWORD.
        for (int i = 0; i < manager.getBackStackEntryCount(); i++) {
            if (screen.name().equals(manager.getBackStackEntryAt(i).getName())) {
                return manager.popBackStackImmediate(screen.name(), 0);
            }
        }
        // the screen is the first step, which has no entry of its own
        return manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as the back button and goes through the same back stack.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setToolbarVisibility(boolean visible) {
        if (visible) {
            // The action bar is the toolbar set in onCreate, so these calls assume onCreate has
            // run.
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void setBackIconVisibility(boolean visibility) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(visibility);
    }

    @Override
    public void gettingStartedEnded() {
        // Stored at once, so the next start at ENTER_USER_ID skips the carousel.
        getConfigurationService().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        show(RegistrationScreen.ENTER_USER_ID);
    }

    @Override
    public String getCountryName() {
        return countryName;
    }

    @Override
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public void setCountryIso(String countryIso) {
        this.countryIso = countryIso;
    }

    @Override
    public void setSignInWithPassword(boolean visible) {
        // The parameter name does not match what it holds: the value is the sign-in-with-password
        // choice, which EnterNumberFragment reads back to set its checkbox.
        signInWithPassword = visible;
    }

    @Override
    public boolean getSignInWithPassword() {
        return signInWithPassword;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setIsAutoPinSuccessful(boolean value) {
        autoPinSuccessful = value;
    }

    @Override
    public void setIsGeneratedPassword(boolean value) {
        generatedPassword = value;
    }

    @Override
    public void setIsNewUser(boolean value) {
        newUser = value;
    }

    @Override
    public boolean isNewUser() {
        return newUser;
    }

    @Override
    public void setUserNumber(String userID) {
        // Shares the same field as getUserID. LOGIN_USER logs in with this number.
        userNumber = userID;
    }

    @Override
    public String getUserID() {
        return userNumber;
    }

    @Override
    public boolean isPasswordManuallyMode() {
        return passwordManuallyMode;
    }
}
