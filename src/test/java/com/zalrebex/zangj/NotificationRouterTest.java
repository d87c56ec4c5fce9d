package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;

import com.zalrebex.zangj.core.contacts.ZangiConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A5: a notification tap with no screen alive goes through the splash, keeping its action. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRouterTest {

    @Test
    public void missedCallTapWithoutUiRoutesThroughTheSplash() {
        TestEngine.freshProcess();
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NavigationManagerActivity.class)
                .putExtra(ZangiConstants.ZANGI_ACTION, NavigationManagerActivity.ACTION_SHOW_MISSED_CALL);
        Robolectric.buildActivity(NavigationManagerActivity.class, tap).create();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NavigationManagerSplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(NavigationManagerActivity.ACTION_SHOW_MISSED_CALL, next.getIntExtra(ZangiConstants.ZANGI_ACTION, -1));
    }
}
