/*
 * Registration step where the user enters a phone number. It reads the number and the
 * sign-in-with-password choice, and the continue button checks both before handing them to the
 * hosting registration activity. The host then shows the next step.
 */
package com.zalrebex.zangj.screens.register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.screens.BaseScreenFragment;

/**
 * The phone-number step (ENTER_USER_ID): the number in international form, then the password or
 * a verification code.
 */
public class EnterNumberFragment extends BaseScreenFragment {

    /**
     * The cast assumes the fragment is hosted by RegistrationActivity; any other host throws
     * ClassCastException here.
     */
    private RegistrationHost getRegistrationHost() {
        return (RegistrationActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.enter_number, container, false);
        getRegistrationHost().setTitle(R.string.enter_phone_number);
        getRegistrationHost().setToolbarVisibility(true);
        getRegistrationHost().setBackIconVisibility(false);
        final EditText numberEditText = (EditText) v.findViewById(R.id.number_edit_text);
        final CheckBox passwordCheckBox = (CheckBox) v.findViewById(R.id.sign_in_with_password_checkbox);
        // The checkbox starts from the choice kept by the host, so going back to this step keeps
        // what was picked before.
        passwordCheckBox.setChecked(getRegistrationHost().getSignInWithPassword());
        v.findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only digits are kept. For example, "+1 (555) 010-99" becomes "155501099", which
                // has 9 digits and passes the length check. Input such as "12-34" keeps only
                // "1234", which is too short.
                String number = numberEditText.getText().toString().replaceAll("[^0-9]", "");
                if (number.length() < 5) {
                    showMessageRes(R.string.invalid_number);
                } else if (!isNetworkConnected()) {
                    showMessageRes(R.string.not_connected);
                } else {
                    hideKeyboard(numberEditText);
                    // The number and the choice must be stored before show, because the next
                    // fragment reads them from the host.
                    getRegistrationHost().setUserNumber(number);
                    getRegistrationHost().setSignInWithPassword(passwordCheckBox.isChecked());
                    // A checked box goes to the password screen. An unchecked box goes to
                    // CONFIRM_FORGOTTEN_PASSWORD, where the host makes a random password and then
                    // asks for the code.
                    getRegistrationHost().show(passwordCheckBox.isChecked() ? RegistrationActivity.RegistrationScreen.RESET_PASSWORD
                            : RegistrationActivity.RegistrationScreen.CONFIRM_FORGOTTEN_PASSWORD);
                }
            }
        });
        return v;
    }
}
