// Stand-in for the device-to-device mesh SDK's broadcast API (not served): the radio that advertises and discovers.
package app.mesh.sdk.core.lib.broadcast.api;

import java.util.concurrent.Executor;

public interface Broadcaster {
    Advertiser getAdvertiser();

    Discoverer getDiscoverer();

    /** The executor on which the radio reports to its listeners. */
    void setExecutor(Executor executor);
}
