/*
 * Stores a username and password, confirms the registered flag is unset, starts the native
 * service, and runs the main looper so the sign-in result can set the flag.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zalrebex.zangj.core.transfer.ConfigurationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A7: a stored account signs in when the service starts; the engine's OK marks it registered. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationOkTest {

    @Test
    public void storedAccountSignsInAndIsRegistered() {
        ConfigurationService config = ZangiEngine.getInstance2().getConfigurationService();
        config.putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", "37491000001", true);
        config.putString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", "secret", true);
        // Guards against a flag left set, which would let the final check pass without any
        // sign-in.
        assertFalse(config.getBoolean("isRegistred", false));
        Robolectric.buildService(NativeService.class).create().startCommand(0, 1);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(config.getBoolean("isRegistred", false));
    }
}
