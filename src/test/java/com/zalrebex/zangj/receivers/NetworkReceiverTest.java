package com.zalrebex.zangj.receivers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalrebex.zangj.NativeService;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiNetworkChangeEventArgs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * J2: the engine's network-change event, once the native service listens, shuts the engine down.
 * The engine's services are singletons of the process (the messaging service keeps the context it
 * was made with), so this test has a sandbox (a process) of its own: its own Config gives it one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalrebex.zangj.receivers")
public class NetworkReceiverTest {

    @Test
    public void theEnginesNetworkChangeShutsItDownAndAnEventWithoutArgsDoesNot() {
        ZangiEngine2 engine = ZangiEngine.getInstance2();
        engine.startEngine();
        Robolectric.buildService(NativeService.class).create().startCommand(0, 1);
        Intent change = new Intent(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE);
        RuntimeEnvironment.getApplication().sendBroadcast(change);
        ShadowLooper.idleMainLooper();
        assertTrue(engine.isStarted());
        RuntimeEnvironment.getApplication().sendBroadcast(change.putExtra(ZangiEventArgs.EVENT_ARGS, new ZangiNetworkChangeEventArgs()));
        ShadowLooper.idleMainLooper();
        assertFalse(engine.isStarted());
    }
}
