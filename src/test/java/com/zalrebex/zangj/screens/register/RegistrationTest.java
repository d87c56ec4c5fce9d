package com.zalrebex.zangj.screens.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.transfer.ConfigurationService;
import com.zalrebex.zangj.navigation.NavigationType;
import com.zalrebex.zangj.screens.settings.more.settings.MyAccountFragment;

import example.voip.services.VoipServer;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Registration (jobs B1-B5) through RegistrationActivity, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in in this JVM
public class RegistrationTest {
    private static VoipServer server;
    private static final StringBuilder log = new StringBuilder();

    @BeforeClass
    public static void startServer() throws Exception {
        Logger.getLogger(VoipServer.class.getName()).addHandler(new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                log.append(record.getMessage()).append('\n');
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        server = VoipServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static ConfigurationService config() {
        return ZangiEngine2.getInstance().getConfigurationService();
    }

    private static RegistrationActivity start(RegistrationActivity.RegistrationScreen screen) {
        Intent intent = new Intent().putExtra("BUNDLE_REGISTRATION_ENUM_KEY", screen);
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class, intent);
        return controller.setup().get();
    }

    private static Fragment current(RegistrationActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    /** Waits for the background request and its answer on the main thread. */
    private static Fragment await(RegistrationActivity activity, Class<?> type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(current(activity)); i++) {
            Thread.sleep(100);
        }
        return current(activity);
    }

    private static void enterNumber(RegistrationActivity activity, String number, boolean password) {
        Fragment step = current(activity);
        ((EditText) step.getView().findViewById(R.id.number_edit_text)).setText("+" + number);
        ((CheckBox) step.getView().findViewById(R.id.sign_in_with_password_checkbox)).setChecked(password);
        step.getView().findViewById(R.id.continue_btn).performClick();
    }

    @Test
    public void registersWithNumberAndSmsCode() throws Exception {
        config().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        enterNumber(activity, "37455000001", false);
        assertTrue(current(activity) instanceof EnterPinFragment);
        String code = null;
        for (int i = 0; i < 100 && code == null; i++) {
            Matcher matcher = Pattern.compile("SMS to 37455000001: your code is (\\d+)").matcher(log);
            code = matcher.find() ? matcher.group(1) : null;
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ((EditText) current(activity).getView().findViewById(R.id.pin_code)).setText(code);
        assertTrue(await(activity, PermissionsFragment.class) instanceof PermissionsFragment);
        assertEquals("37455000001", config().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null));
    }

    @Test
    public void wrongPasswordKeepsThePasswordStep() throws Exception {
        config().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        enterNumber(activity, "37455000002", true);
        Fragment step = current(activity);
        assertTrue(step instanceof EnterPasswordFragment);
        ((EditText) step.getView().findViewById(R.id.password_edit_text)).setText("secret12");
        step.getView().findViewById(R.id.continue_btn).performClick();
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof EnterPasswordFragment);
        assertEquals(null, config().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null));
    }

    @Test
    public void carouselEndsInThePhoneNumberStep() {
        config().putBoolean("GETTING_STARTED_IS_ENDED", false, true);
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        for (int page = 0; page < 4; page++) {
            current(activity).getView().findViewById(R.id.next_button_id).performClick();
        }
        assertTrue(current(activity) instanceof EnterNumberFragment);
        assertTrue(config().getBoolean("GETTING_STARTED_IS_ENDED", false));
    }

    @Test
    public void permissionStepsLeadToTheProfile() {
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.CONTACTS_PERMISSION_SCREEN);
        current(activity).getView().findViewById(R.id.continue_btn).performClick();
        current(activity).getView().findViewById(R.id.continue_btn).performClick();
        assertTrue(current(activity) instanceof MyAccountFragment);
    }

    @Test
    public void profileStepFinishesWithHome() {
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.ADD_PROFILE_SCREEN);
        current(activity).getView().findViewById(R.id.continue_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(NavigationType.SHOW_HOME_SCREEN, Shadows.shadowOf(activity).getResultIntent().getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY"));
        assertTrue(config().getBoolean("isPassedAllRegistrationPages", false));
        assertTrue(config().getBoolean("continue", false));
    }
}
