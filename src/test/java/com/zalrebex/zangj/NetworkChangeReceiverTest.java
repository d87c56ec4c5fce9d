/*
 * Sends a connectivity-change broadcast and advances the main looper clock in one-second steps. It
 * checks that the two heartbeat broadcasts go out only once two seconds have passed.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** J1: two seconds after the network changes, the push connection is prompted by its heartbeats. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeReceiverTest {

    /**
     * Collects, in sending order, the actions of all broadcasts the application has sent that end
     * in _HEARTBEAT.
     */
    private static List<String> heartbeats() {
        List<String> actions = new ArrayList<>();
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (sent.getAction().endsWith("_HEARTBEAT")) {
                actions.add(sent.getAction());
            }
        }
        return actions;
    }

    @Test
    public void aNetworkChangeSendsTheHeartbeatsTwoSecondsLater() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After one second nothing has gone out yet.
        assertEquals(0, heartbeats().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the second second both go out, in this order.
        assertEquals(Arrays.asList("com.google.android.intent.action.GTALK_HEARTBEAT",
                "com.google.android.intent.action.MCS_HEARTBEAT"), heartbeats());
    }
}
