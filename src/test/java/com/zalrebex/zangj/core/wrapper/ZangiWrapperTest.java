/*
 * Drives the native engine wrappers and call sessions against a test engine library that is
 * installed before each test. AppWrapper's lifecycle calls and the audio and video wrappers are
 * checked by their return values. Placed calls are checked by their session state and by the
 * ACTION_INVITE_EVENT broadcasts they produce. InviteEvents collects those broadcasts, which
 * arrive only while the main looper is idled.
 */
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

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.TestEngine;
import com.zalrebex.zangj.core.events.ZangiEventArgs;
import com.zalrebex.zangj.core.events.ZangiInviteEventArgs;
import com.zalrebex.zangj.core.events.ZangiUIEventType;
import com.zalrebex.zangj.core.media.MediaType;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.core.signal.CallConstants;
import com.zalrebex.zangj.core.signal.ZangiAVSessionUI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        // This runs before every test, so the wrappers find the engine library when they call into
        // it.
        TestEngine.installLibrary();
    }

    @Test
    public void appWrapperStartsReconnectsAndStopsTheEngine() {
        TestEngine.useEngine();
        AppWrapper app = new AppWrapper();
        // The lifecycle calls run in the order start, reconnect, unRegister, stop, and each is
        // expected to report true.
        assertTrue(app.start("localhost", 5070, "37455123456", "secret", "voip.example", "Me", "Robolectric", 1, 0, false, false, false));
        assertTrue(app.reconnect(0));
        assertTrue(app.unRegister(false));
        assertTrue(app.stop());
    }

    @Test
    public void audioAndVideoFramesGoToTheEngine() {
        AudioWrapper audio = new AudioWrapper();
        // initAudio returns 0 on success and records the rate, which destroyAudio resets to 0.
        assertEquals(0, audio.initAudio(0, 16000));
        assertEquals(16000, audio.getAudioRate());
        audio.sendAudio(new byte[320], 20);
        assertEquals(0, audio.destroyAudio());
        assertEquals(0, audio.getAudioRate());
        // 640 * 480 * 3 / 2 is 460800 bytes, one 640x480 frame with chroma at quarter resolution
        // in YUV 4:2:0.
        assertEquals(0, new VideoWrapper().sendVideo(new byte[640 * 480 * 3 / 2], 40L, 640, 480, 0));
    }

    /** Collects the invite events that the engine's call events become. */
    private static class InviteEvents extends BroadcastReceiver {
        /**
         * This list is filled by onReceive on the main thread, which happens only while until
         * idles the looper.
         */
        final List<ZangiUIEventType> events = new ArrayList<ZangiUIEventType>();

        InviteEvents() {
            // Registration happens in the constructor, so each test builds this before placing its
            // call; events sent earlier would be missed.
            ZangiApplication.getContext().registerReceiver(this, new IntentFilter("com.zalrebex.zangj.ACTION_INVITE_EVENT"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries ZangiInviteEventArgs under EXTRA_EVENT_ARGS, and its event
            // type is kept in arrival order.
            ZangiInviteEventArgs args = intent.getParcelableExtra(ZangiEventArgs.EXTRA_EVENT_ARGS);
            events.add(args.getEventType());
        }

        /** The events until one of type last, or after ten seconds. */
        List<ZangiUIEventType> until(ZangiUIEventType last) throws InterruptedException {
            // 200 rounds of 50 ms give the ten seconds; each round idles the main looper so that
            // queued broadcasts are delivered.
            for (int i = 0; i < 200 && !events.contains(last); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The receiver is unregistered here, so each InviteEvents serves one until call.
            ZangiApplication.getContext().unregisterReceiver(this);
            return events;
        }
    }

    @Test
    public void placedCallRingsAndEndsUnreachable() throws Exception {
        InviteEvents invites = new InviteEvents();
        // Sessions are process-wide, so each test releases the session it created at the end.
        AVSession session = AVSession.createSession(MediaType.AudioVideo, "37455123456", 0);
        session.sendCall(0);

        // With no peer answering, the engine's events run in progress, call result, ringing, then
        // unavailable.
        assertEquals(Arrays.asList(ZangiUIEventType.INPROGRESS, ZangiUIEventType.RESULT_CALL,
                ZangiUIEventType.RINGING, ZangiUIEventType.UNAVAILABLE), invites.until(ZangiUIEventType.UNAVAILABLE));
        assertEquals(CallConstants.CallState.TERMINATED, session.getState());
        // An unreachable end marks the session's UI state as needing the failed-call screen.
        assertTrue(ZangiAVSessionUI.get(session.getId()).isFailedScreenNeeded());
        AVSession.releaseSession(session);
        // After release, the id no longer finds a session.
        assertNull(AVSession.getSession(session.getId()));
    }

    @Test
    public void callHungUpWhileRingingEndsTerminated() throws Exception {
        InviteEvents invites = new InviteEvents();
        AVSession session = AVSession.createSession(MediaType.AudioVideo, "37455123456", 0);
        session.sendCall(0);
        // The call is hung up right after it is sent, before the engine's events have been
        // delivered.
        session.hangUp();

        // hangUp drops the active count to zero at once, before any broadcast is seen.
        assertEquals(0, AVSession.getActiveSessionCount());
        List<ZangiUIEventType> events = invites.until(ZangiUIEventType.TERMINATED);
        assertEquals(ZangiUIEventType.TERMINATED, events.get(events.size() - 1));
        // A call that is hung up must end as terminated, never as unavailable.
        assertFalse(events.contains(ZangiUIEventType.UNAVAILABLE));
        AVSession.releaseSession(session);
    }
}
