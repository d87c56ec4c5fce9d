/*
 * Sends registration event args through a parcelled Intent, as a broadcast between processes would
 * carry them, and checks that they read back under three different key names.
 */
package com.zalrebex.zangj.core.events;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZangiEventArgsTest {

    /** Sent under one key name, the args come out of a parcelled Intent under each receiver's name. */
    @Test
    public void registrationArgsSurviveTheIntentUnderEveryReceiversKey() {
        Intent sent = new Intent("com.zalrebex.zangj.REGISTRATION_EVENT")
                .putExtra(ZangiEventArgs.EXTRA_ARGS, new ZangiRegistrationEventArgs(RegistrationEventType.REGISTRATION_OK));
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // The parcel must be rewound to the start before createFromParcel, or reading would begin
        // after the written data.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // The extras class loader lets the bundle find ZangiRegistrationEventArgs when it
        // unparcels the custom Parcelable.
        received.setExtrasClassLoader(ZangiRegistrationEventArgs.class.getClassLoader());
        // Only EXTRA_ARGS was written, so reading the same args under EVENT_ARGS and ZANGI_EVENT
        // passes only if those keys lead to the same extra.
        for (String key : new String[]{ZangiEventArgs.EVENT_ARGS, ZangiEventArgs.ZANGI_EVENT, ZangiEventArgs.EXTRA_ARGS}) {
            ZangiRegistrationEventArgs args = received.getParcelableExtra(key);
            assertEquals(RegistrationEventType.REGISTRATION_OK, args.getEvent());
        }
        parcel.recycle();
    }
}
