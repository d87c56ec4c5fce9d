// Stand-in for the device-to-device mesh SDK's broadcast API (not served): announces this device.
package app.mesh.sdk.core.lib.broadcast.api;

import java.util.UUID;

public interface Advertiser {
    void setListener(Listener listener);

    void start(UUID advertisementId);

    void stop();

    interface Listener {
        void onStarted(Advertiser source);

        void onStopped(Advertiser source);

        void onError(Advertiser source, BroadcastError error);
    }
}
