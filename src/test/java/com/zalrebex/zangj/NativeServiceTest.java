/*
 * Starts the native service under Robolectric, gathers every action from the intent filters of all
 * receivers registered on the application, and checks that three engine actions are among them.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashSet;
import java.util.Set;

/** A6: the native service registers the engine's receivers when started. */
@RunWith(RobolectricTestRunner.class)
public class NativeServiceTest {

    @Test
    public void startedServiceListensForTheEngineEvents() {
        // Runs create and then startCommand, as the system would, with flags 0 and start id 1.
        Robolectric.buildService(NativeService.class).create().startCommand(0, 1);
        Set<String> actions = new HashSet<>();
        // A set, so an action registered by several receivers counts once.
        for (ShadowApplication.Wrapper wrapper : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            for (int i = 0; i < wrapper.getIntentFilter().countActions(); i++) {
                actions.add(wrapper.getIntentFilter().getAction(i));
            }
        }
        assertTrue(actions.contains("com.zalrebex.zangj.ACTION_REGISTRATION_CHANGED"));
        assertTrue(actions.contains("com.zalrebex.zangj.XMPP_NOTIFICATION_UNREAD_MSG"));
        assertTrue(actions.contains("com.zalrebex.zangj.ACTION_INVITE_EVENT"));
    }
}
