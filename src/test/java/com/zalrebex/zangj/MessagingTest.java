/*
 * Drives chat messages through the messaging service on a running engine and checks the app's
 * message storage and its broadcasts. Before each test the native library is loaded, a fresh
 * engine instance is installed, the own number and registered flag are stored, a receiver is
 * registered that queues the update and received broadcasts, and registration is started. The
 * configuration is written before registration starts. Outgoing tests call sendTextMessage and
 * incoming tests hand JSON payloads to handleEvent; both then read storage and wait on
 * nextBroadcast.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zalrebex.zangj.core.MessageEvent;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.core.wrapper.ZangiWrapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Chat messages through the engine's messaging service and the engine stand-in, installed and
 * loaded as ZangiEngine loads it, on the app's own database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
public class MessagingTest {
    private static final String ME = "37455000001";
    private static final String PEER = "37455000002";

    /**
     * Filled by the receiver below and drained by nextBroadcast; it holds 50, and add throws
     * IllegalStateException if more than that pile up unread.
     */
    private final BlockingQueue<Intent> broadcasts = new ArrayBlockingQueue<>(50);

    @Before
    public void startMessaging() throws Exception {
        // installLibrary returns at once after its first successful call, so only the first test
        // in a sandbox copies and loads the library.
        TestEngine.installLibrary();
        TestEngine.useEngine();
        // The own number; the incoming test addresses its message to it in the "to" field.
        ZangiEngine2.instance.getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", ME, true);
        ZangiEngine2.instance.getConfigurationService().setBoolean("isRegistred", true, true);
        IntentFilter filter = new IntentFilter("com.zalrebex.zangj.XMPP_MESSAGES_UPDATE");
        filter.addAction("com.zalrebex.zangj.XMPP_MESSAGES_RECEIVED");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Setup, and so every test, fails if the registration service does not start.
        assertTrue(ZangiEngine2.instance.getRegistrationService().start());
    }

    private AccountManager storage() {
        return ZangiEngine2.instance.getAccountService();
    }

    /**
     * Returns the next queued broadcast, or null after about five seconds. Each pass idles the
     * main looper so pending broadcasts reach the receiver, then waits up to 50 ms on the queue,
     * which gives up to about 100 passes.
     */
    private Intent nextBroadcast() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Intent intent = broadcasts.poll(50, TimeUnit.MILLISECONDS);
            if (intent != null) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aSentTextIsStoredAndAcknowledgedByTheServer() throws Exception {
        ZangiMessage sent = ZangiEngine2.instance.getMessagingService().sendTextMessage(PEER, "hello", false, null, null);

        // The message is already in storage when sendTextMessage returns, before any broadcast is
        // awaited.
        ZangiMessage stored = storage().getMessage(sent.getMsgId());
        assertEquals("hello", stored.getMsg());
        assertEquals(PEER, stored.getChat());
        Intent update = nextBroadcast();
        assertNotNull("the server's acknowledgement", update);
        assertEquals(sent.getMsgId(), update.getStringExtra("msgId"));
        stored = storage().getMessage(sent.getMsgId());
        // Status is read again only after the update broadcast with the same msgId; at that point
        // the test expects status 2 and delivered.
        assertEquals(2, stored.getMsgStatus());
        assertTrue(stored.isDelivered());
    }

    @Test
    public void aMessageToNobodyIsNeitherStoredNorSent() throws Exception {
        // An empty recipient still returns a message object, and its id is used to show that
        // nothing was stored.
        ZangiMessage sent = ZangiEngine2.instance.getMessagingService().sendTextMessage("", "lost", false, null, null);

        assertNull(storage().getMessage(sent.getMsgId()));
        // Sending the same message packet directly is refused with -1.
        assertEquals(-1, MessagingService.getInstance().sendMessagePacket(sent));
        // Null here means nextBroadcast waited its full five seconds and nothing arrived.
        assertNull(nextBroadcast());
    }

    /**
     * Wraps a JSON text as the UTF-8 payload of a text-message event, the form handleEvent takes
     * here.
     */
    private static MessageEvent incoming(String json) {
        return new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null, json.getBytes(StandardCharsets.UTF_8), null);
    }

    @Test
    public void anIncomingTextIsStoredAndBroadcast() throws Exception {
        MessagingService.getInstance().handleEvent(incoming("{\"msgId\":\"in1\",\"from\":\"" + PEER + "\",\"to\":\"" + ME
                + "\",\"msg\":\"hi there\",\"msgType\":\"TXT\",\"baseType\":\"SINGLE_CHAT\",\"time\":1000}"));

        Intent received = nextBroadcast();
        assertNotNull(received);
        assertEquals(PEER, received.getStringExtra("com.zalrebex.zangj.c_jid"));
        ZangiMessage stored = storage().getMessage("in1");
        assertEquals("hi there", stored.getMsg());
        assertTrue(stored.isIncoming());
        List<ZangiMessage> chat = storage().getMessagesForChat(PEER);
        // The incoming message is the last one in the peer's chat.
        assertEquals("in1", chat.get(chat.size() - 1).getMsgId());
    }

    @Test
    public void aMalformedOrRepeatedIncomingMessageIsNotStoredTwice() throws Exception {
        // A non-JSON payload leaves nothing stored under its id.
        MessagingService.getInstance().handleEvent(incoming("<message msgId=\"bad1\" from=\"" + PEER + "\">"));
        assertNull(storage().getMessage("bad1"));

        // This payload has no "to" or "time" field; the broadcast that follows shows it was still
        // taken.
        String json = "{\"msgId\":\"in2\",\"from\":\"" + PEER + "\",\"msg\":\"once\",\"msgType\":\"TXT\",\"baseType\":\"SINGLE_CHAT\"}";
        MessagingService.getInstance().handleEvent(incoming(json));
        assertNotNull(nextBroadcast());
        // The same payload a second time produces no broadcast, and the loop below finds exactly
        // one stored copy of in2.
        MessagingService.getInstance().handleEvent(incoming(json));
        assertNull(nextBroadcast());
        int count = 0;
        for (ZangiMessage message : storage().getMessagesForChat(PEER)) {
            count += "in2".equals(message.getMsgId()) ? 1 : 0;
        }
        assertEquals(1, count);
    }
}
