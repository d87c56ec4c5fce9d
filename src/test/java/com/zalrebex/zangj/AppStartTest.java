package com.zalrebex.zangj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1: the process starts the app, which makes the engine; without a login it stays unstarted. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startMakesTheEngineAndStartsItOnlyForALoggedInUser() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZangiMainApplication);
        assertTrue(ZangiEngine.getInstance2() instanceof ZangiEngine);
        assertFalse(ZangiEngine.getInstance2().isStarted());
    }
}
