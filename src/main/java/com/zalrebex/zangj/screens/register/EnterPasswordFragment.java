/*
 * Collects the account password on one registration screen and hands it to the hosting activity.
 * onCreateView wires the field, the show-password checkbox, the continue button and the
 * forgot-password link. The text watcher enables continue once six or more characters are entered,
 * and both that button and the keyboard Done action lead to submitPassword. submitPassword
 * validates in a fixed order and, on success, stores the password on the host and asks it for the
 * next screen, while openContacts picks a recovery screen from the host's manual-password mode.
 * The host is reached through getActivity(), so these calls need the fragment attached to a
 * RegistrationActivity.
 */
package com.zalrebex.zangj.screens.register;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.smiley.DimensionUtils;
import com.zalrebex.zangj.smiley.ViewUtils;

public class EnterPasswordFragment extends BaseScreenFragment {

    private final String TAG = EnterPasswordFragment.class.getCanonicalName();

    private EditText passwordEditText;
    private AppCompatButton continueButton;
    private View forgotPasswordButton;

    public EnterPasswordFragment() {
        Logger.d(TAG, "Constructor");
    }

    /**
     * Casts the current activity, so it throws ClassCastException under any other activity type
     * and returns null while the fragment is detached.
     */
    public RegistrationHost getRegistrationHost() {
        return (RegistrationActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "onCreateView");

        View v = inflater.inflate(R.layout.enter_password_screen, container, false);
        getRegistrationHost().setTitle(R.string.title_enter_password);
        getRegistrationHost().setToolbarVisibility(true);
        getRegistrationHost().setBackIconVisibility(true);
        passwordEditText = (EditText) v.findViewById(R.id.password_edit_text);

        ViewUtils.styleEditText(passwordEditText);
        ViewUtils.prepareEditText(passwordEditText);
        passwordEditText.setOnEditorActionListener(editorActionListener);
        continueButton = (AppCompatButton) v.findViewById(R.id.continue_btn);

        ViewUtils.setButtonColors(continueButton, getActivity(), R.color.app_main_color, R.color.app_main_color_transparent_50);

        final CheckBox showPasswordCheckBox = (CheckBox) v.findViewById(R.id.show_password_checkbox);
        // Starts masked. The checkbox listener only reacts to later changes, so this call sets the
        // initial state.
        ViewUtils.setPasswordVisible(passwordEditText, false);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ViewUtils.setPasswordVisible(passwordEditText, b);
            }
        });
        passwordEditText.addTextChangedListener(passwordTextWatcher);

        forgotPasswordButton = (TextView) v.findViewById(R.id.forgot_password_btn);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword(passwordEditText.getText().toString());
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContacts();
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another screen or a dialog raises the keyboard
        // on the password field again.
        showKeyboard(passwordEditText);
    }

    /**
     * Reapplies localized strings to views that stay alive across the change, so a new locale
     * shows in the title, hint and button.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getRegistrationHost().setTitle(R.string.title_enter_password);
        passwordEditText.setHint(getString(R.string.enter_your_password));
        continueButton.setText(getString(R.string.continue_txt));
    }

    TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            int length = editable.length();
            // Enables continue from six characters up: five characters keep it disabled, the sixth
            // enables it, and deleting back to five disables it again. The keyboard Done action
            // skips this gate and relies on submitPassword's own checks.
            continueButton.setEnabled(length >= 6 ? true : false);
        }
    };

    /**
     * Checks run in order: connectivity, emptiness, spaces, then length, so an offline user sees
     * only the connection message whatever was typed. A password under six characters opens a
     * two-button dialog instead of an error toast. Only a password passing every check is stored
     * on the host and marked as not generated, followed by CHECK_ID_AND_PASSWORD in
     * manual-password mode or LOGIN_USER otherwise.
     */
    private void submitPassword(String password) {
        if (!isNetworkConnected()) {
            showMessageRes(R.string.not_connected);
        } else if (password.isEmpty()) {
            showMessageRes(R.string.please_enter_your_password);
        } else if (!DimensionUtils.hasNoSpaces(password)) {
            showErrorMessage(R.string.space_in_password);
        } else if (password.length() < 6) {
            DialogInterface.OnClickListener positiveButtonClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openContacts();
                }
            };
            DialogInterface.OnClickListener negativeButtonClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showKeyboard(passwordEditText);
                }
            };
            // negativeButtonClick, which reopens the keyboard, goes with button_try_again.
            // positiveButtonClick, which opens recovery, goes with forgot_pass_btn, in the same
            // relative order.
            DialogHelper.showTwoButtonDialog(getActivity(), R.string.invalid_passweord, R.string.password_not_correct, R.string.button_try_again, R.string.forgot_pass_btn, negativeButtonClick, positiveButtonClick, false);
        } else {
            // The keyboard is hidden before navigating so it does not stay open over the next
            // screen.
            hideKeyboard(passwordEditText);
            getRegistrationHost().setPassword(password);
            getRegistrationHost().setIsGeneratedPassword(false);
            getRegistrationHost().show(
                getRegistrationHost().isPasswordManuallyMode() ? RegistrationActivity.RegistrationScreen.CHECK_ID_AND_PASSWORD : RegistrationActivity.RegistrationScreen.LOGIN_USER
            );
        }
    }

    /**
     * Routes to password recovery: RESET_PASSWORD in manual-password mode,
     * CONFIRM_FORGOTTEN_PASSWORD otherwise. It is shared by the forgot link and the short-password
     * dialog.
     */
    private void openContacts() {
        if (getRegistrationHost().isPasswordManuallyMode()) {
            getRegistrationHost().show(RegistrationActivity.RegistrationScreen.RESET_PASSWORD);
        } else {
            getRegistrationHost().show(RegistrationActivity.RegistrationScreen.CONFIRM_FORGOTTEN_PASSWORD);
        }
    }

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action is consumed. Returning false for other actions lets the system
            // apply its default handling.
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    handleEditorAction(v.getId());
                    return true;
                default:
                    return false;
            }
        }
    };

    private void handleEditorAction(int id) {
        // Switches on the view id so only the password field submits. Other ids are ignored.
        switch (id) {
            case R.id.password_edit_text:
                submitPassword(passwordEditText.getText().toString());
                break;
        }
    }
}
