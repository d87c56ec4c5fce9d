/*
 * Shows the contact info screen in the base fragment layout. Through openContactInfoFragment it
 * puts a ChatFragment into the main layout.
 */
package com.zalrebex.zangj.screens;

import android.os.Bundle;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.screens.a.ContactInfoViewInt;
import com.zalrebex.zangj.screens.b.ContactInfoPr;
import com.zalrebex.zangj.screens.contacts.ChatFragment;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

/**
 * The contact info screen opened from a chat's toolbar: the contact that ContactsManager holds.
 */
public class ContactInfoActivity extends AppModeNotifierActivity implements ContactInfoViewInt {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_fragment_activity);
        // On a recreate the fragment manager restores the fragment already shown, so the
        // ContactInfoPr is built only on a fresh start.
        if (savedInstanceState == null) {
            new ContactInfoPr(this);
        }
    }

    @Override
    public void openContactInfoFragment() {
        getSupportFragmentManager().beginTransaction().replace(R.id.main_layout_general, new ChatFragment()).commit();
    }
}
