package com.zalrebex.zangj.screens;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangj.core.contacts.PhoneContacts;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the device's phone book and the texts a screen shows. */
final class ContactsFixtures {

    private ContactsFixtures() {
    }

    static void addDeviceContact(String name, String number) {
        PhoneContacts.createRawContact(RuntimeEnvironment.application, name, number, null);
    }

    static boolean deviceHasNumber(String number) {
        return PhoneContacts.findContactByPhone(RuntimeEnvironment.application.getContentResolver(), number) != null;
    }

    static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
