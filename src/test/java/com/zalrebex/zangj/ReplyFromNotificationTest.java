package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangj.core.MessageEvent;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.BaseFragmentActivity;
import com.zalrebex.zangj.screens.ContactsFixtures;
import com.zalrebex.zangj.screens.ConversationActivity;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.settings.more.settings.NotificationSettingsFragment;
import com.zalrebex.zangj.screens.sms.ChatJobsTest;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * D4: a message that arrives with its chat closed is notified (sender, and its text with preview
 * on), and text typed in the notification's reply is sent to that chat.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplyFromNotificationTest {
    private static final String PEER = "37455000007";

    /** Registered, the engine and the app's service running and Home open, as the app's start leaves a user. */
    @Before
    public void openHome() {
        ZangiEngine.getInstance2().startEngine();
        ZangiEngine.getInstance2().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", "37455000001", true);
        ZangiEngine.getInstance2().getConfigurationService().setBoolean("isRegistred", true, true);
        ZangiEngine.getInstance2().getRegistrationService().start();
        Robolectric.buildService(NativeService.class).create();
        Robolectric.buildActivity(HomeActivity.class).setup();
    }

    /**
     * A text from PEER as the engine hands it to the messaging service; the notification that the
     * app posts for PEER's chat. The app notifies at most once a second: the text comes a second on.
     */
    private static Notification deliver(String msgId, String text) throws InterruptedException {
        Thread.sleep(1000);
        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null,
                ("{\"msgId\":\"" + msgId + "\",\"from\":\"" + PEER + "\",\"msg\":\"" + text + "\",\"msgType\":\"TXT\","
                        + "\"baseType\":\"SINGLE_CHAT\",\"time\":1000}").getBytes(StandardCharsets.UTF_8), null));
        TestEngine.finishBackgroundWork();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(PEER.hashCode());
    }

    @Test
    public void aMessageIsNotifiedWithItsSenderAndItsTextOnlyWithPreview() throws Exception {
        Bundle shown = deliver("notify-1", "see you at noon").extras;
        assertEquals(PEER, shown.getString(Notification.EXTRA_TITLE));
        assertEquals("see you at noon", shown.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent screen = new Intent().putExtra("com.zalrebex.zangj.FragmentName", NotificationSettingsFragment.class);
        BaseFragmentActivity notifications = Robolectric.buildActivity(BaseFragmentActivity.class, screen).setup().get();
        notifications.findViewById(R.id.check_box_show_preview_status).performClick();
        shown = deliver("notify-2", "the plan").extras;
        assertEquals(PEER, shown.getString(Notification.EXTRA_TITLE));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.send_you_message_text),
                shown.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** A phone-book contact's message is notified under the contact's name, and the notification opens the chat so titled. */
    @Test
    public void aContactsMessageIsNotifiedAndItsChatTitledUnderTheContactsName() throws Exception {
        ContactsFixtures.useDeviceContacts();
        ContactsFixtures.addDeviceContact("Ann Lee", "+" + PEER);
        Notification shown = deliver("notify-4", "hello");
        assertEquals("Ann Lee", shown.extras.getString(Notification.EXTRA_TITLE));
        shown.contentIntent.send();
        Robolectric.buildActivity(NavigationManagerActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        ConversationActivity chat = ChatJobsTest.nextScreen(ConversationActivity.class);
        assertTrue(ContactsFixtures.showsText(chat.getWindow().getDecorView(), "Ann Lee"));
    }

    @Test
    public void replySendsTheTextToTheNotifiedChat() throws Exception {
        Notification.Action reply = deliver("notify-3", "are you coming?").actions[0];
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.reply), reply.title.toString());
        // As the system does with the typed text: into the fill-in intent of the action's PendingIntent.
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "on my way");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        Context context = RuntimeEnvironment.getApplication();
        reply.actionIntent.send(context, 0, typed);
        TestEngine.finishBackgroundWork();
        ZangiMessage sent = ZangiEngine.getInstance2().getAccountService().getMessages(PEER, 1, 0).get(0);
        assertEquals("on my way", sent.getMsg());
    }
}
