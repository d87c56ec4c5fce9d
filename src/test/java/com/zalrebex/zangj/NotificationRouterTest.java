/*
 * Checks the two steps of opening the app from a missed-call notification with no screen alive.
 * First, the navigation activity hands the tap on to the splash activity with the same action
 * extra. Second, the splash starts Home and finishes. Each test first clears engine and screen
 * state with freshProcess, so an earlier test in the sandbox cannot leave a live screen behind.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import org.robolectric.RuntimeEnvironment;

import com.zalrebex.zangj.core.contacts.ZangiConstants;
import com.zalrebex.zangj.screens.HomeActivity;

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
        // Runs what the activity posted to the main looper, so its start of the splash is recorded
        // before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NavigationManagerSplashActivity.class.getName(), next.getComponent().getClassName());
        // The action extra survives the hop; -1 would mean it was dropped.
        assertEquals(NavigationManagerActivity.ACTION_SHOW_MISSED_CALL, next.getIntExtra(ZangiConstants.ZANGI_ACTION, -1));
    }

    /** The splash opens Home's recent tab and leaves, so back from Home doesn't land on it and open Home again. */
    @Test
    public void theSplashOpensHomeAndCloses() {
        TestEngine.freshProcess();
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), NavigationManagerSplashActivity.class)
                .putExtra(ZangiConstants.ZANGI_ACTION, NavigationManagerActivity.ACTION_SHOW_MISSED_CALL);
        NavigationManagerSplashActivity splash = Robolectric.buildActivity(NavigationManagerSplashActivity.class, tap).setup().get();
        Intent home = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // Home is told to open at tab position 2; -1 would mean no position was passed.
        assertEquals(2, home.getIntExtra("com.zalrebex.zangj.CURRENT_TAB_POSITION", -1));
        assertTrue(splash.isFinishing());
    }
}
