/*
 * Drives registration through RegistrationActivity under Robolectric against a local VoipServer
 * that is started once for the class. The server's log messages are copied into a shared
 * StringBuilder, so codeSentTo can read back each SMS code. The helpers build on each other: start
 * opens a chosen screen, current idles and returns the shown fragment, enterNumber and register
 * pass the number and code steps, and toProfileStep taps through the permission steps. The server
 * and its log persist across tests, and each test uses a different phone number.
 */
package com.zalrebex.zangj.screens.register;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.zalrebex.zangj.AddContact;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.TestEngine;
import com.zalrebex.zangj.TestServer;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.transfer.ConfigurationService;
import com.zalrebex.zangj.navigation.NavigationType;
import com.zalrebex.zangj.screens.BaseFragmentActivity;
import com.zalrebex.zangj.screens.ProfileImageActivity;
import com.zalrebex.zangj.screens.settings.more.settings.MyAccountFragment;
import com.zalrebex.zangj.screens.sms.gallery.ZangiFileGalleryActivity;

import example.voip.services.VoipServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import javax.imageio.ImageIO;

/**
 * Registration (jobs B1-B5) through RegistrationActivity, and My Account's photo (G2), against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in in this JVM
public class RegistrationTest {
    /**
     * Shared by every test in the class; startServer creates it once and stopServer ends it.
     */
    private static VoipServer server;
    /**
     * Holds every message the server logged during the whole class run, one per line, and is never
     * cleared; codeSentTo searches it.
     */
    private static final StringBuilder log = new StringBuilder();

    @BeforeClass
    public static void startServer() throws Exception {
        // The handler is added before VoipServer.start, so no message the server logs is missed.
        Logger.getLogger(VoipServer.class.getName()).addHandler(new Handler() {
            @Override
            public synchronized void publish(LogRecord record) {
                // Only the message text is kept, without level or logger name, and that text is
                // what the pattern in codeSentTo matches.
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

    /**
     * The screen enum travels in the BUNDLE_REGISTRATION_ENUM_KEY extra; setup runs the activity
     * through create, start and resume, so the first fragment for that screen is already in place.
     */
    private static RegistrationActivity start(RegistrationActivity.RegistrationScreen screen) {
        Intent intent = new Intent().putExtra("BUNDLE_REGISTRATION_ENUM_KEY", screen);
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class, intent);
        return controller.setup().get();
    }

    private static Fragment current(RegistrationActivity activity) {
        // Idling first runs pending main-thread work, such as the fragment transaction a previous
        // click posted, so the fragment returned is the one now shown.
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    /** Waits for the background request and its answer on the main thread. */
    private static Fragment await(RegistrationActivity activity, Class<?> type) throws InterruptedException {
        // Polls up to 100 times with 100 ms sleeps, about ten seconds, stopping as soon as the
        // shown fragment is an instance of type; on timeout it returns whatever is shown and the
        // caller's assertion reports it.
        for (int i = 0; i < 100 && !type.isInstance(current(activity)); i++) {
            Thread.sleep(100);
        }
        return current(activity);
    }

    private static void enterNumber(RegistrationActivity activity, String number, boolean password) {
        // The number field gets a leading plus, so callers pass digits only, e.g. 33612345678
        // becomes +33612345678; the checkbox is checked for password sign-in when password is
        // true.
        Fragment step = current(activity);
        ((EditText) step.getView().findViewById(R.id.number_edit_text)).setText("+" + number);
        ((CheckBox) step.getView().findViewById(R.id.sign_in_with_password_checkbox)).setChecked(password);
        step.getView().findViewById(R.id.continue_btn).performClick();
    }

    /** The last code that the server's log says it sent to number, waited for. */
    private static String codeSentTo(String number) throws InterruptedException {
        String code = null;
        for (int i = 0; i < 100 && code == null; i++) {
            // The number is digits only, so it is placed in the pattern without quoting. The inner
            // loop keeps the last match, so a code sent again after an earlier one is the one
            // returned.
            Matcher matcher = Pattern.compile("SMS to " + number + ": your code is (\\d+)").matcher(log);
            while (matcher.find()) {
                code = matcher.group(1);
            }
            // Each pass sleeps and idles the main looper so the request that makes the server send
            // the SMS can go on; after 100 passes, about ten seconds, null is returned.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return code;
    }

    /** Number and SMS code typed in, up to the permission steps. */
    private static RegistrationActivity register(String number) throws Exception {
        // Marks the intro pages as done, so the ENTER_USER_ID screen opens on the number step;
        // carouselEndsInThePhoneNumberStep shows the pages that come first otherwise.
        config().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        enterNumber(activity, number, false);
        // The code step is shown right after the click, before the server answers; only the code
        // that the server logs later is waited for.
        assertTrue(current(activity) instanceof EnterPinFragment);
        ((EditText) current(activity).getView().findViewById(R.id.pin_code)).setText(codeSentTo(number));
        // Typing the code is enough to submit it; await waits for the server's answer to move the
        // activity to the first permission step.
        assertTrue(await(activity, PermissionsFragment.class) instanceof PermissionsFragment);
        return activity;
    }

    /** The permission steps, with the permissions granted, up to the profile step. */
    private static MyAccountFragment toProfileStep(RegistrationActivity activity) throws Exception {
        // Both permissions are granted up front, so each permission step goes on with its continue
        // button alone.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        await(activity, PermissionsFragment.class);
        // Clicks continue on whichever permission fragment is shown until another step replaces
        // it, so it handles one or several permission screens.
        while (current(activity) instanceof PermissionsFragment) {
            current(activity).getView().findViewById(R.id.continue_btn).performClick();
        }
        // The cast throws ClassCastException if the step after the permissions is not
        // MyAccountFragment.
        return (MyAccountFragment) current(activity);
    }

    /** An account on the server with a password and a name, as another device left it, signed in. */
    private static void serverAccount(String number, String password, String firstName) throws Exception {
        // Creates the account over HTTP without the screens: request a code, confirm it with the
        // password, register, then store number and password in the configuration so editProfile
        // runs as this account.
        ZangiHttpClient client = ZangiHttpClient.getInstance();
        assertTrue(client.getVerifyCode(number, "en", false).isOk());
        // codeSentTo reads from the server's log the code sent for the getVerifyCode request just
        // above.
        assertTrue(client.setVerifyCode(number, password, codeSentTo(number), false).isOk());
        assertTrue(client.register(number, password, "4.3.6").isOk());
        config().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", number, true);
        config().putString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", password, true);
        assertTrue(client.editProfile(firstName, "", "", false).isOk());
    }

    /** B1: a French number registered with its SMS code; a new contact then starts in the user's own country. */
    @Test
    public void registersWithNumberAndSmsCode() throws Exception {
        // register leaves the activity at the permission step, and by then the stored username is
        // the typed number without its plus.
        register("33612345678");
        assertEquals("33612345678", config().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null));
        AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
        // A new contact's country comes from the registered number: for a number starting with 33
        // the test expects code 33 and France.
        assertEquals("33", ((EditText) add.findViewById(R.id.country_code)).getText().toString());
        assertEquals("France", ((EditText) add.findViewById(R.id.country_name)).getText().toString());
    }

    /** B1: the phone turned on the code step, the code still registers the typed number. */
    @Test
    public void theCodeStepKeepsTheNumberWhenThePhoneTurns() throws Exception {
        config().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent().putExtra("BUNDLE_REGISTRATION_ENUM_KEY", RegistrationActivity.RegistrationScreen.ENTER_USER_ID)).setup();
        enterNumber(controller.get(), "37455000006", false);
        // Lets the request that sends the code finish before the recreate, so one code is logged
        // before the turn.
        TestEngine.finishBackgroundWork(); // the code was sent before the turn
        // recreate destroys and rebuilds the activity as a configuration change does; the new
        // instance must still hold the typed number on its code step.
        RegistrationActivity turned = controller.recreate().get();
        TestEngine.finishBackgroundWork(); // and sent again after it
        ((EditText) current(turned).getView().findViewById(R.id.pin_code)).setText(codeSentTo("37455000006"));
        assertTrue(await(turned, PermissionsFragment.class) instanceof PermissionsFragment);
    }

    /** B5: the name typed on the profile step is stored and sent to the server. */
    @Test
    public void typedNameIsStoredAndReachesTheServer() throws Exception {
        // register gives a fresh account at the permission step, and toProfileStep moves it on to
        // the profile step.
        MyAccountFragment step = toProfileStep(register("37455000003"));
        ((EditText) step.getView().findViewById(R.id.edit_first_name)).setText("Anna");
        ((EditText) step.getView().findViewById(R.id.edit_last_name)).setText("Petrosyan");
        step.getView().findViewById(R.id.continue_btn).performClick();
        // Runs the background work that continue started, both the local save and the request to
        // the server, before the two checks.
        TestEngine.finishBackgroundWork();
        // The first name is read from the local account service and the last name from the
        // server's answer, so both results of one click are checked.
        assertEquals("Anna", ZangiEngine2.getInstance().getAccountService().getProfile("37455000003").getFirstName());
        assertEquals("Petrosyan", ZangiHttpClient.getInstance().getProfile("37455000003", false).getBody().getlName());
    }

    /** B2: signing in with a password, the profile step shows the name that the server holds. */
    @Test
    public void passwordSignInShowsTheServersName() throws Exception {
        // After this the account and its name exist on the server; clear then wipes the local
        // configuration, including the stored username and password.
        serverAccount("37455000004", "secret12", "Anna");
        config().clear();
        config().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        // true ticks the password checkbox, so the next step asks for the password instead of an
        // SMS code.
        enterNumber(activity, "37455000004", true);
        ((EditText) current(activity).getView().findViewById(R.id.password_edit_text)).setText("secret12");
        current(activity).getView().findViewById(R.id.continue_btn).performClick();
        MyAccountFragment step = toProfileStep(activity);
        // The name is filled in after the profile step is shown, so background work runs before
        // the field is read.
        TestEngine.finishBackgroundWork();
        assertEquals("Anna", ((EditText) step.getView().findViewById(R.id.edit_first_name)).getText().toString());
    }

    /**
     * G2, G14: My Account's photo, chosen in the gallery once the storage permission is granted and
     * cropped, is uploaded to its signed URL and shown full screen (on SDK 29 and later the app's
     * own folders need no storage permission, so the gallery opens at once).
     */
    @Test
    public void chosenPhotoIsUploadedAndShown() throws Exception {
        // The account is created and signed in first, so the upload is stored under this number on
        // the server.
        serverAccount("37455000005", "secret12", "Anna");
        // BaseFragmentActivity hosts the fragment whose class is given in this extra.
        Intent intent = new Intent().putExtra("com.zalrebex.zangj.FragmentName", MyAccountFragment.class);
        BaseFragmentActivity account = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        View avatar = account.findViewById(R.id.account_icon_id);
        // The tap opens a dialog whose second list row is clicked; the next activity started is
        // then expected to be the gallery.
        avatar.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent galleryIntent = Shadows.shadowOf(account).getNextStartedActivity();
        ZangiFileGalleryActivity gallery = Robolectric.buildActivity(ZangiFileGalleryActivity.class, galleryIntent).setup().get();
        // the device's picker answers with a picture
        File photo = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        // A 40 by 30 RGB PNG in the cache folder serves as the picked file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The gallery started the device's picker; giving that request a result with the file's
        // URI makes the gallery set its own result.
        Shadows.shadowOf(gallery).receiveResult(Shadows.shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The gallery's result is handed back to the account screen, which then starts the crop
        // activity.
        Shadows.shadowOf(account).receiveResult(galleryIntent, Activity.RESULT_OK, Shadows.shadowOf(gallery).getResultIntent());
        Intent cropIntent = Shadows.shadowOf(account).getNextStartedActivity();
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // Done takes effect once the crop screen has laid out the picture in the background
        for (int i = 0; i < 100 && !crop.isFinishing(); i++) {
            crop.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // The crop result carries the output URI of the cropped file, and the account screen
        // uploads from it.
        Shadows.shadowOf(account).receiveResult(cropIntent, Activity.RESULT_OK, Shadows.shadowOf(crop).getResultIntent());
        byte[] uploaded = null;
        // Polls the file stored on the server under zangiprofile and 37455000005/image, running
        // background work between tries; null means nothing has been stored yet.
        for (int i = 0; i < 100 && (uploaded = TestServer.file("zangiprofile", "37455000005/image", null)) == null; i++) {
            TestEngine.finishBackgroundWork();
            Thread.sleep(50);
        }
        // The uploaded bytes must equal the cropped file on disk, not the PNG written earlier.
        assertArrayEquals(Files.readAllBytes(new File(Crop.getOutput(Shadows.shadowOf(crop).getResultIntent()).getPath()).toPath()), uploaded);
        // With a photo set, a second tap on the avatar starts ProfileImageActivity instead of the
        // dialog.
        avatar.performClick();
        Intent full = Shadows.shadowOf(account).getNextStartedActivity();
        assertEquals(ProfileImageActivity.class.getName(), full.getComponent().getClassName());
        ProfileImageActivity picture = Robolectric.buildActivity(ProfileImageActivity.class, full).setup().get();
        // A BitmapDrawable in the view shows the picture was loaded.
        assertTrue(((ImageView) picture.findViewById(R.id.full_screen_image)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void wrongPasswordKeepsThePasswordStep() throws Exception {
        config().putBoolean("GETTING_STARTED_IS_ENDED", true, true);
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        // No test in this class creates an account for this number, so the sign-in with secret12
        // is expected to fail.
        enterNumber(activity, "37455000002", true);
        Fragment step = current(activity);
        assertTrue(step instanceof EnterPasswordFragment);
        ((EditText) step.getView().findViewById(R.id.password_edit_text)).setText("secret12");
        step.getView().findViewById(R.id.continue_btn).performClick();
        // A fixed two-second wait gives the sign-in request time to fail before the step is
        // checked again.
        Thread.sleep(2000);
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof EnterPasswordFragment);
        // The failed sign-in must leave no username stored.
        assertEquals(null, config().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null));
    }

    @Test
    public void carouselEndsInThePhoneNumberStep() {
        config().putBoolean("GETTING_STARTED_IS_ENDED", false, true);
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.ENTER_USER_ID);
        // Four clicks of next pass the intro pages; the last one ends them and stores
        // GETTING_STARTED_IS_ENDED as true.
        for (int page = 0; page < 4; page++) {
            current(activity).getView().findViewById(R.id.next_button_id).performClick();
        }
        assertTrue(current(activity) instanceof EnterNumberFragment);
        assertTrue(config().getBoolean("GETTING_STARTED_IS_ENDED", false));
    }

    @Test
    public void permissionStepsLeadToTheProfile() {
        // All three permissions are granted, so the permission steps go on with their continue
        // buttons alone.
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.CONTACTS_PERMISSION_SCREEN);
        // The screen opens on the contacts permission step; two continue clicks pass it and the
        // step after it.
        current(activity).getView().findViewById(R.id.continue_btn).performClick();
        current(activity).getView().findViewById(R.id.continue_btn).performClick();
        assertTrue(current(activity) instanceof MyAccountFragment);
    }

    @Test
    public void profileStepFinishesWithHome() {
        // Starting at ADD_PROFILE_SCREEN shows the profile step without a number or code having
        // been entered.
        RegistrationActivity activity = start(RegistrationActivity.RegistrationScreen.ADD_PROFILE_SCREEN);
        current(activity).getView().findViewById(R.id.continue_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        // RESULT_OK and this extra tell the caller to go to the home screen; the two flags below
        // are stored as true on the way.
        assertEquals(NavigationType.SHOW_HOME_SCREEN, Shadows.shadowOf(activity).getResultIntent().getSerializableExtra("BUNDLE_REGISTRATION_FINISH_RESULT_KEY"));
        assertTrue(config().getBoolean("isPassedAllRegistrationPages", false));
        assertTrue(config().getBoolean("continue", false));
    }
}
