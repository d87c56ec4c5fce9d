/*
 * Tests that BroadcastService retries its advertiser. FlakyRadio records each start and stop and
 * confirms only the second of each, so the service must repeat both calls before its own listener
 * hears started or stopped. Events reach the test through a blocking queue, since they arrive on
 * the service's executor thread.
 */
package net.jallazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.mesh.sdk.core.lib.broadcast.LocalRadio;
import app.mesh.sdk.core.lib.broadcast.api.Advertiser;
import app.mesh.sdk.core.lib.broadcast.api.BroadcastError;
import app.mesh.sdk.core.lib.broadcast.api.Broadcaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** The advertiser behind BroadcastService is started and stopped again until the radio confirms. */
public class BroadcastServiceTest {

    /** The radio with an advertiser that ignores the first start and the first stop. */
    static class FlakyRadio extends LocalRadio implements Advertiser {
        /**
         * The size of this log decides which call gets confirmed, so the first start and the first
         * stop go unanswered.
         */
        final List<String> calls = new ArrayList<String>();
        Advertiser.Listener listener;

        FlakyRadio() { super(null); }

        public Advertiser getAdvertiser() { return this; }
        public void setListener(Advertiser.Listener listener) { this.listener = listener; }

        public synchronized void start(UUID id) {
            calls.add("start " + id);
            // Size 2 is reached on the second start, the only start that is confirmed.
            if (calls.size() == 2) listener.onStarted(this);
        }

        public synchronized void stop() {
            calls.add("stop");
            // Size 4 is the second stop, counted after the two starts.
            if (calls.size() == 4) listener.onStopped(this);
        }
    }

    @Test
    public void advertiserRetriesStartAndStopUntilConfirmed() throws Exception {
        FlakyRadio radio = new FlakyRadio();
        Broadcaster service = new BroadcastService(radio, Executors.newSingleThreadExecutor());
        Advertiser advertiser = service.getAdvertiser();
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        advertiser.setListener(new Advertiser.Listener() {
            public void onStarted(Advertiser source) { events.add("started"); events.add(source); }
            public void onStopped(Advertiser source) { events.add("stopped"); events.add(source); }
            public void onError(Advertiser source, BroadcastError error) { events.add(error); }
        });
        UUID id = UUID.randomUUID();

        advertiser.start(id);
        // The timeout makes the test fail instead of hanging if a retry never comes, and take then
        // reads the source queued right after the event.
        assertEquals("started", events.poll(10, TimeUnit.SECONDS));
        // The source reported is the service's own advertiser, not the radio.
        assertSame(advertiser, events.take());
        advertiser.stop();
        assertEquals("stopped", events.poll(10, TimeUnit.SECONDS));
        assertSame(advertiser, events.take());

        // Exactly two starts and then two stops, so no retry runs again once confirmed.
        assertEquals(Arrays.asList("start " + id, "start " + id, "stop", "stop"), radio.calls);
    }
}
