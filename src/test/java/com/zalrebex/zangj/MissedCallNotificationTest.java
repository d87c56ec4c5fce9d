package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.ZangiConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** E8: a missed-call push shows the missed-call notification. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallNotificationTest {

    @Test
    public void missedCallPushShowsTheNotification() {
        // The engine's start starts the native service, as the app's start does for a user logged in.
        ZangiEngine.getInstance2().startEngine();
        ZangiEngine.getInstance2().startEngine2();
        Robolectric.buildService(NativeService.class).create();
        Context context = ZangiApplication.getContext();
        context.sendBroadcast(new Intent(ZangiConstants.MISSED_PUSH_NOTIFY_ACTION).putExtra(FeatureFlags.MISSED_CALL_NUMBER, "37491000002"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The title names the event, the text the caller.
        android.os.Bundle shown = Shadows.shadowOf(manager).getNotification(19833899).extras;
        assertEquals(context.getString(R.string.missed_call_title), shown.getString("android.title"));
        assertEquals("+37491000002", shown.getCharSequence("android.text").toString());
    }
}
