package com.zalrebex.zangj.core.contacts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.screens.ContactInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * J6: the engine is in the foreground while one of the app's screens is started, and back in the
 * background when the last one stops. The tracker is installed once per process, by the app's
 * first start, so this test has a sandbox (a process) of its own: its own Config gives it one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalrebex.zangj.core.contacts")
public class ForegroundTrackingTest {

    @Test
    public void theEngineFollowsTheAppsScreensOnly() {
        ZangiEngine2 engine = ZangiEngine.getInstance2();
        ActivityController<MainZangiActivity> launcher = Robolectric.buildActivity(MainZangiActivity.class).create().start();
        assertTrue(engine.isInBackground());
        ActivityController<ContactInfoActivity> screen = Robolectric.buildActivity(ContactInfoActivity.class).setup();
        assertFalse(engine.isInBackground());
        screen.pause().stop();
        assertTrue(engine.isInBackground());
        launcher.stop();
    }
}
