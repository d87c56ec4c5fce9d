package com.zalrebex.zangj.core.signal;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import com.zalrebex.zangj.CallReceiver;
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
import com.zalrebex.zangj.screens.HomeActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls (jobs E1-E6) with the engine stand-in, as TestZangiMainApplication installs it. */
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
    public static void signUp(String number) {
        assertTrue(ZangiHttpClient.getInstance().getVerifyCode(number, "en", false).isOk());
        assertTrue(ZangiHttpClient.getInstance().setVerifyCode(number, "secret", TestServer.codeSentTo(number), false).isOk());
    }

    /** Signed in as a registered user of Armenia, with the password the server knows. */
    public static void signIn() {
        signUp("37455000001");
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", "37455000001", true);
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_PASSWORD.com.beint.zangj.core.c.b", "secret", true);
        ZangiEngine2.getInstance().getConfigurationService().putBoolean("isRegistred", true, true);
    }

    /** Dials number on the dialer and returns the screen that the dial button starts. */
    private static Intent dial(String digits) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ScreenDialerActivity dialer = Robolectric.buildActivity(ScreenDialerActivity.class).setup().get();
        dialer.findViewById(R.id.button0).performLongClick();
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char digit : digits.toCharArray()) {
            dialer.findViewById(keys[digit - '0']).performClick();
        }
        dialer.findViewById(R.id.dialler_button).performClick();
        return shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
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
        Intent callScreen = dial("37455123456");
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

    /**
     * E8: an incoming call that ends unanswered (the engine's INCOMING, then TERMINATED) posts the
     * missed-call notification with its caller and counts on Home's Recent tab.
     */
    @Test
    public void anUnansweredIncomingCallIsNotifiedAndCounted() {
        // Started as the app's start starts it for a user logged in, with no missed call yet.
        ZangiEngine2.getInstance().startEngine();
        ZangiEngine2.getInstance().getConfigurationService().putInt(FeatureFlags.MISSED_CALLS_TITLE, 0, true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AVSession.onCallEvent("missed-1", "INCOMING", "37455123456");
        AVSession.onCallEvent("missed-1", "TERMINATED", null);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Bundle shown = shadowOf(manager).getNotification(19833899).extras;
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.missed_call_title), shown.getString(Notification.EXTRA_TITLE));
        assertEquals("+37455123456", shown.getCharSequence(Notification.EXTRA_TEXT).toString());
        ViewGroup recentTab = (ViewGroup) ((ViewGroup) ((TabLayout) home.findViewById(R.id.tab_layout)).getChildAt(0)).getChildAt(1);
        assertEquals("1", ((TextView) recentTab.getChildAt(recentTab.getChildCount() - 1)).getText().toString());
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

    /** E4: a valid number that no app user has is a paid call out, placed as the number's digits. */
    @Test
    public void dialerPlacesACallOutToANumberWithoutTheApp() {
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", "37455000001", true);
        ZangiEngine2.getInstance().getConfigurationService().putBoolean("isRegistred", true, true);
        Intent callScreen = dial("37455999888");
        assertEquals(CallingFragmentActivity.class.getName(), callScreen.getComponent().getClassName());
        assertTrue(ZangiEngine2.getInstance().getConnectionService().getBoolean("CALL_OUT_ACTION", false));
        AVSession session = AVSession.getSession(callScreen.getStringExtra("com.zalrebex.zangj.AV_SESSION_ID"));
        assertEquals("37455999888", session.getCalleeNumber());
    }

    /**
     * E3: a GSM call that rings and is answered during an app call holds the app call; when the
     * GSM call ends, the app call resumes.
     */
    @Test
    public void aGsmCallHoldsTheAppCallUntilItEnds() {
        AVSession.onCallEvent("gsm-1", "INCOMING", "37455123456");
        AVSession.onCallEvent("gsm-1", "CONNECTED", null);
        AVSession call = AVSession.getSession("gsm-1");
        new CallReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowTelephonyManager phone = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "+37455777777");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "+37455777777");
        assertTrue(call.isHeld());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(call.isHeld());
    }

    /** The rates screen's callback button for number (over Home, as the app opens it): the dialog's text. */
    private static String requestCallback(String number) {
        Robolectric.buildActivity(HomeActivity.class).setup();
        Intent intent = new Intent(RuntimeEnvironment.application, RatesInfoActivity.class)
                .putExtra(FeatureFlags.GET_RATES_INFO_NUMBER, number);
        RatesInfoActivity rates = Robolectric.buildActivity(RatesInfoActivity.class, intent).setup().get();
        rates.findViewById(R.id.callback_button).performClick();
        TestEngine.finishBackgroundWork();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * E5: with no credit the server refuses a callback; the app then offers credit when the callee
     * uses the app, and an invitation when not.
     */
    @Test
    public void aCallbackWithoutCreditOffersCreditOrAnInvitation() {
        signIn();
        signUp("37455123456");
        assertEquals(RuntimeEnvironment.application.getString(R.string.not_balance_callback), requestCallback("+37455123456"));
        assertEquals(RuntimeEnvironment.application.getString(R.string.not_balance_callback_not_zangi), requestCallback("+37455999888"));
    }
}
