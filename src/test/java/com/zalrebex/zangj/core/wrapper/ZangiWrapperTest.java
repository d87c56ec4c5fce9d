package com.zalrebex.zangj.core.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.TestEngine;
import com.zalrebex.zangj.core.EventType;
import com.zalrebex.zangj.core.MessageEvent;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangj.core.events.ZangiUIEventType;
import com.zalrebex.zangj.core.media.MediaType;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.core.signal.CallConstants;
import com.zalrebex.zangj.core.signal.ZangiAVSessionUI;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
 * The engine stand-in, installed into the app's lib folder and loaded as ZangiEngine loads it,
 * through the wrappers and the call sessions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
public class ZangiWrapperTest {

    @Before
    public void installEngine() throws Exception {
        TestEngine.installLibrary();
    }

    @Test
    public void appWrapperStartsReconnectsAndStopsTheEngine() {
        TestEngine.useEngine();
        AppWrapper app = new AppWrapper();
        assertTrue(app.start("localhost", 5070, "37455123456", "secret", "voip.example", "Me", "Robolectric", 1, 0, false, false, false));
        assertTrue(app.reconnect(0));
        assertTrue(app.unRegister(false));
        assertTrue(app.stop());
    }

    @Test
    public void audioAndVideoFramesGoToTheEngine() {
        AudioWrapper audio = new AudioWrapper();
        assertEquals(0, audio.initAudio(0, 16000));
        assertEquals(16000, audio.getAudioRate());
        audio.sendAudio(new byte[320], 20);
        assertEquals(0, audio.destroyAudio());
        assertEquals(0, audio.getAudioRate());
        assertEquals(0, new VideoWrapper().sendVideo(new byte[640 * 480 * 3 / 2], 40L, 640, 480, 0));
    }

    @Test
    public void sentMessageIsAcknowledgedByTheServer() throws Exception {
        final BlockingQueue<MessageEvent> events = new ArrayBlockingQueue<MessageEvent>(4);
        ZangiWrapper.setMsgCallBack(new MessageCallback() {
            @Override
            public void onMessageEvent(MessageEvent event) {
                events.add(event);
            }
        });
        String json = "{\"msgId\":\"m1\",\"msg\":\"caf\u00e9 \ud83d\ude00\"}";
        ZangiWrapper.sendMessage(json.getBytes(StandardCharsets.UTF_8), null);

        MessageEvent ack = events.poll(5, TimeUnit.SECONDS);
        assertEquals(EventType.RTMP_CHAT_EVENT_TYPE_TXT_MSG_SERVER_RECIEVED, ack.getEventType());
        assertEquals(json, ack.getMessage());
        assertNull(ack.getInstMessageType());
    }

    private static String relay(String key, String url, String body) throws InterruptedException {
        final BlockingQueue<String[]> answers = new ArrayBlockingQueue<String[]>(4);
        ZangiWrapper.setRequestCallBack(new PairCallback() {
            @Override
            public void onPair(String key, String value) {
                answers.add(new String[]{key, value});
            }
        });
        ZangiWrapper.httpRequest(key, url, body);
        String[] answer = answers.poll(25, TimeUnit.SECONDS);
        assertEquals(key, answer[0]);
        return answer[1];
    }

    @Test
    public void httpRequestIsRelayedToTheServerAtTheSetAddress() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/missing") ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String setting = System.getProperty("zangi.engine.relay", "");
        System.setProperty("zangi.engine.relay", "localhost:" + server.getAddress().getPort());
        try {
            assertEquals("POST /voipServices/v2/getBalance {\"number\":\"\u00e9\"}",
                    relay("7", "https://services.voip.example/voipServices/v2/getBalance", "{\"number\":\"\u00e9\"}"));
            assertNull(relay("8", "https://services.voip.example/voipServices/missing", "{}"));
        } finally {
            server.stop(0);
            System.setProperty("zangi.engine.relay", setting);
        }
    }

    @Test
    public void httpRequestIsAnsweredWithNullWhenNoServerAnswers() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        assertNull(relay("9", "https://services.voip.example/voipServices/v2/getBalance", "{}"));
        String setting = System.getProperty("zangi.engine.relay", "");
        System.setProperty("zangi.engine.relay", "localhost:" + port);
        try {
            assertNull(relay("10", "https://services.voip.example/voipServices/v2/getBalance", "{}"));
        } finally {
            System.setProperty("zangi.engine.relay", setting);
        }
    }

    /** Collects the invite events that the engine's call events become. */
    private static class InviteEvents extends BroadcastReceiver {
        final List<ZangiUIEventType> events = new ArrayList<ZangiUIEventType>();

        InviteEvents() {
            ZangiApplication.getContext().registerReceiver(this, new IntentFilter("com.zalrebex.zangj.ACTION_INVITE_EVENT"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ZangiInviteEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
            events.add(args.getEventType());
        }

        /** The events until one of type last, or after ten seconds. */
        List<ZangiUIEventType> until(ZangiUIEventType last) throws InterruptedException {
            for (int i = 0; i < 200 && !events.contains(last); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            ZangiApplication.getContext().unregisterReceiver(this);
            return events;
        }
    }

    @Test
    public void placedCallRingsAndEndsUnreachable() throws Exception {
        InviteEvents invites = new InviteEvents();
        AVSession session = AVSession.createSession(MediaType.AudioVideo, "37455123456", 0);
        session.sendCall(0);

        assertEquals(Arrays.asList(ZangiUIEventType.INPROGRESS, ZangiUIEventType.RESULT_CALL,
                ZangiUIEventType.RINGING, ZangiUIEventType.UNAVAILABLE), invites.until(ZangiUIEventType.UNAVAILABLE));
        assertEquals(CallConstants.CallState.TERMINATED, session.getState());
        assertTrue(ZangiAVSessionUI.get(session.getId()).isFailedScreenNeeded());
        AVSession.releaseSession(session);
        assertNull(AVSession.getSession(session.getId()));
    }

    @Test
    public void callHungUpWhileRingingEndsTerminated() throws Exception {
        InviteEvents invites = new InviteEvents();
        AVSession session = AVSession.createSession(MediaType.AudioVideo, "37455123456", 0);
        session.sendCall(0);
        session.hangUp();

        assertEquals(0, AVSession.getActiveSessionCount());
        List<ZangiUIEventType> events = invites.until(ZangiUIEventType.TERMINATED);
        assertEquals(ZangiUIEventType.TERMINATED, events.get(events.size() - 1));
        assertFalse(events.contains(ZangiUIEventType.UNAVAILABLE));
        AVSession.releaseSession(session);
    }
}
