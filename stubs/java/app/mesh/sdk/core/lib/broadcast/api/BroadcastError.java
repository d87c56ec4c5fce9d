// Stand-in for the device-to-device mesh SDK's broadcast API (not served): why the radio failed.
package app.mesh.sdk.core.lib.broadcast.api;

public class BroadcastError {
    private final String reason;

    public BroadcastError(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
