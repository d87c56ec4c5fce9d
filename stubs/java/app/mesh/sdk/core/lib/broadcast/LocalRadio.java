// Stand-in for the device-to-device mesh SDK's radio (not served): a plain radio with no peers on this
// machine. Starting and stopping succeed at once and are reported to the listeners on the executor.
package app.mesh.sdk.core.lib.broadcast;

import app.mesh.sdk.core.lib.broadcast.api.Advertiser;
import app.mesh.sdk.core.lib.broadcast.api.Broadcaster;
import app.mesh.sdk.core.lib.broadcast.api.Discoverer;

import java.util.UUID;
import java.util.concurrent.Executor;

public class LocalRadio implements Broadcaster {
    private volatile Executor executor;

    private final Advertiser advertiser = new Advertiser() {
        private Advertiser.Listener listener;

        public void setListener(Advertiser.Listener listener) { this.listener = listener; }
        public void start(UUID advertisementId) { executor.execute(() -> listener.onStarted(this)); }
        public void stop() { executor.execute(() -> listener.onStopped(this)); }
    };

    private final Discoverer discoverer = new Discoverer() {
        private Discoverer.Listener listener;

        public void setListener(Discoverer.Listener listener) { this.listener = listener; }
        public void start() { executor.execute(() -> listener.onStarted(this)); }
        public void stop() { executor.execute(() -> listener.onStopped(this)); }
    };

    public LocalRadio(Executor executor) {
        this.executor = executor;
    }

    @Override
    public Advertiser getAdvertiser() {
        return advertiser;
    }

    @Override
    public Discoverer getDiscoverer() {
        return discoverer;
    }

    @Override
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }
}
