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
        Robolectric.buildService(NativeService.class).create();
        Context context = ZangiApplication.getContext();
        context.sendBroadcast(new Intent(ZangiConstants.MISSED_PUSH_NOTIFY_ACTION).putExtra(FeatureFlags.MISSED_CALL_NUMBER, "37491000002"));
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("+37491000002", Shadows.shadowOf(manager).getNotification(19833899).extras.getString("android.title"));
    }
}
