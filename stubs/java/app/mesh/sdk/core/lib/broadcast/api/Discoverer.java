// Stand-in for the device-to-device mesh SDK's broadcast API (not served): looks for advertising devices.
package app.mesh.sdk.core.lib.broadcast.api;

public interface Discoverer {
    void setListener(Listener listener);

    void start();

    void stop();

    interface Listener {
        void onStarted(Discoverer source);

        void onStopped(Discoverer source);

        void onError(Discoverer source, BroadcastError error);
    }
}
