package com.zalrebex.zangj.core.signal;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.NativeService;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.RatesInfoActivity;
import com.zalrebex.zangj.TestEngine;
import com.zalrebex.zangj.TestServer;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.phone.CallUnreachableScreen;
import com.zalrebex.zangj.screens.phone.IncomingCallScreen;
import com.zalrebex.zangj.screens.phone.ScreenDialerActivity;


import example.voip.services.VoipServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls (jobs E1, E2, E4, E6) with the engine stand-in, as TestZangiMainApplication installs it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in server in this JVM
public class CallFlowTest {

    private Fragment shownScreen(CallingFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
    }

    private static VoipServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = TestServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The engine's events reach the call screens through the service that the app starts. */
    @Before
    public void startNativeService() {
        Robolectric.buildService(NativeService.class).create().startCommand(0, 1);
    }

    /** A call that a test leaves open ends with it: the sessions are the process's, and later tests see them. */
    @After
    public void endCalls() {
        for (AVSession session; (session = AVSession.findSession(open -> true)) != null; ) {
            session.hangUp();
            AVSession.releaseSession(session);
        }
    }

    /** The callee signs up on the server, as its own phone does. */
    private static void signUp(String number) {
        assertTrue(ZangiHttpClient.getInstance().getVerifyCode(number, "en", false).isOk());
        assertTrue(ZangiHttpClient.getInstance().setVerifyCode(number, "secret", TestServer.codeSentTo(number), false).isOk());
    }

    /**
     * E1: signed in with a number of Armenia and registered, the number of a contact who uses the app (the contact import asked the server) on the
     * dialer, dial: the dialer places the app call itself, the call screen opens, rings and ends
     * unreachable, as no peer answers here.
     */
    @Test
    public void dialerPlacesAnAppCallThatEndsUnreachable() throws InterruptedException {
        signUp("37455123456");
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", "37455000001", true);
        ZangiEngine2.getInstance().getConfigurationService().putBoolean("isRegistred", true, true);
        ZangiEngine2.getInstance().getContactService().importNumbers(java.util.Arrays.asList("37455123456"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ScreenDialerActivity dialer = Robolectric.buildActivity(ScreenDialerActivity.class).setup().get();
        dialer.findViewById(R.id.button0).performLongClick();
        for (int id : new int[]{R.id.button3, R.id.button7, R.id.button4, R.id.button5, R.id.button5, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6}) {
            dialer.findViewById(id).performClick();
        }
        dialer.findViewById(R.id.dialler_button).performClick();
        Intent callScreen = shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
        assertEquals(CallingFragmentActivity.class.getName(), callScreen.getComponent().getClassName());
        CallingFragmentActivity activity = Robolectric.buildActivity(CallingFragmentActivity.class, callScreen).setup().get();
        for (int i = 0; i < 100 && !(shownScreen(activity) instanceof CallUnreachableScreen); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shownScreen(activity) instanceof CallUnreachableScreen);
    }

    /** E2: the engine's INCOMING event goes through InviteReceiver to the incoming call screen. */
    @Test
    public void incomingCallShowsTheIncomingScreen() {
        AVSession.onCallEvent("incoming-1", "INCOMING", "37455123456");
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(RuntimeEnvironment.application, CallingFragmentActivity.class)
                .putExtra("com.zalrebex.zangj.AV_SESSION_ID", "incoming-1");
        CallingFragmentActivity activity = Robolectric.buildActivity(CallingFragmentActivity.class, intent).setup().get();
        AVSession.onCallEvent("incoming-1", "INCOMING", "37455123456");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownScreen(activity) instanceof IncomingCallScreen);
        assertEquals("incoming-1", MainZangiActivity.getArguments().getString("com.zalrebex.zangj.AV_SESSION_ID"));
    }

    /** E6: the rates screen for a number shows the number and its country's prices. */
    @Test
    public void ratesScreenShowsTheNumber() {
        Intent intent = new Intent(RuntimeEnvironment.application, RatesInfoActivity.class)
                .putExtra(FeatureFlags.GET_RATES_INFO_NUMBER, "+37455123456");
        RatesInfoActivity activity = Robolectric.buildActivity(RatesInfoActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView number = activity.findViewById(R.id.contact_phone_number);
        assertNotNull(number);
        assertTrue(number.getText().toString().contains("37455123456"));
    }
}
