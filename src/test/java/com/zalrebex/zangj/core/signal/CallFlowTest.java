package com.zalrebex.zangj.core.signal;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.support.v4.app.Fragment;

import com.zalrebex.zangj.CallReceiver;
import com.zalrebex.zangj.NativeService;
import com.zalrebex.zangj.NavigationManagerActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.RatesInfoActivity;
import com.zalrebex.zangj.ServedTest;
import com.zalrebex.zangj.TestEngine;
import com.zalrebex.zangj.TestServer;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.MessageEvent;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.model.recent.RecentConversation;
import com.zalrebex.zangj.screens.CallActivity;
import com.zalrebex.zangj.screens.CallingFragmentActivity;
import com.zalrebex.zangj.screens.ContactsFixtures;
import com.zalrebex.zangj.screens.ConversationActivity;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.phone.CallUnreachableScreen;
import com.zalrebex.zangj.screens.phone.InCallScreen;
import com.zalrebex.zangj.screens.phone.IncomingCallScreen;
import com.zalrebex.zangj.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangj.screens.sms.ChatJobsTest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls (jobs E1-E6) with the engine stand-in, as TestZangiMainApplication installs it. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in server in this JVM
public class CallFlowTest extends ServedTest {

    private Fragment shownScreen(CallingFragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_layout_general);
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

    /** Signed in as a registered user of Armenia, with the password the server knows. */
    public static void signIn() {
        TestServer.signIn("37455000001");
    }

    /** Dials number ("+" by a long press on 0) on the dialer and returns the screen that the dial button starts. */
    private static Intent dial(String number) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        ScreenDialerActivity dialer = Robolectric.buildActivity(ScreenDialerActivity.class).setup().get();
        int[] keys = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char key : number.toCharArray()) {
            if (key == '+') {
                dialer.findViewById(R.id.button0).performLongClick();
            } else {
                dialer.findViewById(keys[key - '0']).performClick();
            }
        }
        dialer.findViewById(R.id.dialler_button).performClick();
        return shadowOf(RuntimeEnvironment.application).getNextStartedActivity();
    }

    /** Runs the main looper until done holds (the engine answers on its own threads), 5 s at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        ChatJobsTest.idleUntil(done);
        assertTrue(done.getAsBoolean());
    }

    /** The screen's control that shows the text. */
    private static View control(Activity activity, int textRes) {
        return ContactsFixtures.control(activity.getWindow().getDecorView(), activity.getString(textRes));
    }

    private static void tap(Activity activity, int textRes) {
        control(activity, textRes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * E2: the peer calls (the engine's INCOMING event, through InviteReceiver), the call screen shows
     * the incoming call, and its answer button connects the call with the engine: the in-call screen.
     */
    private CallingFragmentActivity answer(String sessionId, String caller) throws InterruptedException {
        AVSession.onCallEvent(sessionId, "INCOMING", caller);
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = new Intent(RuntimeEnvironment.application, CallingFragmentActivity.class)
                .putExtra("com.zalrebex.zangj.AV_SESSION_ID", sessionId);
        CallingFragmentActivity activity = Robolectric.buildActivity(CallingFragmentActivity.class, intent).setup().get();
        AVSession.onCallEvent(sessionId, "INCOMING", caller);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownScreen(activity) instanceof IncomingCallScreen);
        tap(activity, R.string.titel_call);
        await(() -> shownScreen(activity) instanceof InCallScreen);
        return activity;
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

    /** An incoming call from number that ends unanswered, and its missed-call notification's Message action tapped: the chat it opens. */
    private static ConversationActivity messageFromMissedCall(String callId, String number) throws Exception {
        AVSession.onCallEvent(callId, "INCOMING", number);
        AVSession.onCallEvent(callId, "TERMINATED", null);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        shadowOf(manager).getNotification(19833899).actions[1].actionIntent.send();
        Robolectric.buildActivity(NavigationManagerActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ConversationActivity chat = ChatJobsTest.nextScreen(ConversationActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    /** E8: the missed call's Message action opens the caller's chat that holds the caller's earlier message. */
    @Test
    public void theMissedCallsMessageActionOpensTheCallersChat() throws Exception {
        ZangiEngine2.getInstance().startEngine();
        Robolectric.buildActivity(HomeActivity.class).setup();
        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null, ("{\"msgId\":\"call-me-1\","
                + "\"from\":\"37455123457\",\"msg\":\"call me\",\"msgType\":\"TXT\",\"baseType\":\"SINGLE_CHAT\",\"time\":1000}").getBytes(StandardCharsets.UTF_8), null));
        TestEngine.finishBackgroundWork();
        ConversationActivity chat = messageFromMissedCall("missed-2", "37455123457");
        assertTrue(ContactsFixtures.showsText(chat.findViewById(R.id.recycler_view), "call me"));
    }

    /** A stranger's missed call: its Message action starts the chat that the stranger's messages then go to. */
    @Test
    public void aStrangersMissedCallsMessageStartsTheChatOfHisNumber() throws Exception {
        ZangiEngine2.getInstance().startEngine();
        Robolectric.buildActivity(HomeActivity.class).setup();
        ConversationActivity chat = messageFromMissedCall("missed-3", "37455123999");
        ((EditText) chat.findViewById(R.id.message_input)).setText("you called?");
        chat.findViewById(R.id.send_button).performClick();
        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null, ("{\"msgId\":\"stranger-1\","
                + "\"from\":\"37455123999\",\"msg\":\"yes\",\"msgType\":\"TXT\",\"baseType\":\"SINGLE_CHAT\",\"time\":1000}").getBytes(StandardCharsets.UTF_8), null));
        TestEngine.finishBackgroundWork();
        assertEquals(2, ZangiEngine2.getInstance().getAccountService().getMessages("37455123999", Integer.MAX_VALUE, 0).size());
    }

    /**
     * E1, E4: signed in with a number of Armenia, with a phone book of a German who uses the app
     * (as the server answers the contact import) and of a national number without the app: the
     * dialer places a paid call out to the second, and an app call to the first, whose screen rings
     * and ends unreachable, as no peer answers here.
     */
    @Test
    public void fromThePhoneBookAnAppUserGetsAnAppCallAndOthersACallOut() throws Exception {
        signIn();
        TestServer.signUp("4915123456789");
        ContactsFixtures.useDeviceContacts();
        ContactsFixtures.addDeviceContact("Jan Berg", "+49 151 23456789");
        ContactsFixtures.addDeviceContact("Bob Ray", "055 999888");
        ZangiEngine.getInstance().getContactService().syncContacts(); // as Home does on registration
        TestEngine.finishBackgroundWork();

        Intent callOut = dial("055999888");
        assertTrue(ZangiEngine2.getInstance().getConnectionService().getBoolean("CALL_OUT_ACTION", false));
        assertEquals("37455999888", AVSession.getSession(callOut.getStringExtra("com.zalrebex.zangj.AV_SESSION_ID")).getCalleeNumber());
        endCalls();

        Intent appCall = dial("+4915123456789");
        assertEquals(CallingFragmentActivity.class.getName(), appCall.getComponent().getClassName());
        assertFalse(ZangiEngine2.getInstance().getConnectionService().getBoolean("CALL_OUT_ACTION", true));
        CallingFragmentActivity activity = Robolectric.buildActivity(CallingFragmentActivity.class, appCall).setup().get();
        await(() -> shownScreen(activity) instanceof CallUnreachableScreen);
    }

    /**
     * E2, E7: an answered call that the in-call screen's end button ends is hung up with the engine
     * (whose end releases the session) and goes to Recents; a call to the same number in another
     * form, ended from its own screen, stays in the number's one row.
     */
    @Test
    public void anAnsweredCallEndedOnTheInCallScreenGoesToRecentsInTheNumbersOneRow() throws Exception {
        signIn();
        ZangiEngine.getInstance2().getRecentService().clearRecents();
        CallingFragmentActivity activity = answer("incoming-2", "+37455123456");
        AVSession call = AVSession.getSession("incoming-2");
        tap(activity, R.string.cancel);
        assertTrue(call.isTerminated());
        await(() -> AVSession.getSession("incoming-2") == null); // the engine's end
        assertTrue(activity.isFinishing());
        assertEquals(1, ZangiEngine.getInstance2().getRecentService().getRecents(false).size());

        CallingFragmentActivity outgoing = Robolectric.buildActivity(CallingFragmentActivity.class, dial("055123456")).setup().get();
        tap(outgoing, R.string.cancel);
        assertTrue(outgoing.isFinishing());
        List<RecentConversation> recents = ZangiEngine.getInstance2().getRecentService().getRecents(false);
        assertEquals(1, recents.size());
        assertEquals("37455123456", recents.get(0).getNumber());
    }

    /** E2: on the in-call screen, mute and speaker set the device's audio, and hold and resume go through the engine. */
    @Test
    public void inCallControlsMuteSpeakerAndHold() throws Exception {
        CallingFragmentActivity activity = answer("incoming-3", "37455123456");
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        tap(activity, R.string.mute_button);
        assertTrue(audio.isMicrophoneMute());
        tap(activity, R.string.speaker);
        assertTrue(audio.isSpeakerphoneOn());
        CompoundButton hold = (CompoundButton) control(activity, R.string.hold_call);
        tap(activity, R.string.hold_call);
        await(hold::isChecked); // the engine's LOCAL_HOLD_OK
        assertTrue(AVSession.getSession("incoming-3").isLocalHeld());
        tap(activity, R.string.hold_call);
        await(() -> !hold.isChecked());
        assertFalse(AVSession.getSession("incoming-3").isLocalHeld());
        tap(activity, R.string.cancel);
    }

    /** E1: a tel: link, opened with the browser's own extras, hands its number to the dialer and places no call. */
    @Test
    public void aTelLinkHandsItsNumberToTheDialer() {
        ZangiEngine2.getInstance().getConfigurationService().setBoolean("continue", true);
        Robolectric.buildActivity(CallActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:+37455123456"))
                .putExtra("com.android.browser.application_id", "browser")).setup();
        assertNull(ShadowToast.getLatestToast());
        assertEquals("+37455123456", ZangiEngine2.getInstance().getConfigurationService().getString("IDENTITI_CALL_NUMBER.com.beint.zangj.core.c.b", null));
    }

    /** E6: the rates screen for a number shows the number and its country's prices (the server's tariff for Armenia). */
    @Test
    public void ratesScreenShowsTheNumber() {
        Intent intent = new Intent(RuntimeEnvironment.application, RatesInfoActivity.class)
                .putExtra(FeatureFlags.GET_RATES_INFO_NUMBER, "+37455123456");
        RatesInfoActivity activity = Robolectric.buildActivity(RatesInfoActivity.class, intent).setup().get();
        TestEngine.finishBackgroundWork();
        android.widget.TextView number = activity.findViewById(R.id.contact_phone_number);
        assertNotNull(number);
        assertTrue(number.getText().toString().contains("37455123456"));
        assertTrue(((TextView) activity.findViewById(R.id.call_out_price)).getText().toString().startsWith("0.08 USD"));
        assertTrue(((TextView) activity.findViewById(R.id.call_back_price)).getText().toString().startsWith("0.12 USD"));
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
        TestServer.signUp("37455123456");
        assertEquals(RuntimeEnvironment.application.getString(R.string.not_balance_callback), requestCallback("+37455123456"));
        assertEquals(RuntimeEnvironment.application.getString(R.string.not_balance_callback_not_zangi), requestCallback("+37455999888"));
    }
}
