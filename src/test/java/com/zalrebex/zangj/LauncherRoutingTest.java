/*
 * Checks where MainZangiActivity sends the user at launch, building each activity with Robolectric
 * after TestEngine.freshProcess(). The started intent is read from a shadow. A new user goes to
 * RegistrationActivity at its user-id step, and a true "continue" setting sends the user to
 * HomeActivity. A further launch while an earlier instance is alive finishes itself.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.register.RegistrationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A4: the launcher sends a new user to registration and a logged-in one home. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRoutingTest {

    @Test
    public void newUserGoesToRegistrationAtTheUserIdStep() {
        TestEngine.freshProcess();
        MainZangiActivity main = Robolectric.buildActivity(MainZangiActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(RegistrationActivity.class.getName(), next.getComponent().getClassName());
        // The registration step is passed as a serializable enum extra under this key.
        assertEquals(RegistrationActivity.RegistrationScreen.ENTER_USER_ID, next.getSerializableExtra("BUNDLE_REGISTRATION_ENUM_KEY"));
    }

    /** Started again on the same screen, the app is one: a second launch while the first lives closes itself. */
    @Test
    public void aSecondLaunchWhileTheAppRunsFinishes() {
        TestEngine.freshProcess();
        Robolectric.buildActivity(MainZangiActivity.class).setup().destroy(); // the first start stores the screen's size
        MainZangiActivity main = Robolectric.buildActivity(MainZangiActivity.class).setup().get();
        // The first instance was destroyed above, so main is the live one and this third launch is
        // the one expected to finish.
        assertTrue(Robolectric.buildActivity(MainZangiActivity.class).setup().get().isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void loggedInUserGoesHome() {
        TestEngine.freshProcess();
        // Sets the "continue" setting to true, which this test expects the launcher to read as a
        // logged-in user.
        ZangiEngine.getInstance2().getConfigurationService().putBoolean("continue", true, true);
        Robolectric.buildActivity(MainZangiActivity.class).setup();
        // The home intent is read from the application's shadow rather than from the activity's.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }
}
