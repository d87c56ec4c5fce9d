/*
 * Wraps a Broadcaster so that callers get controllers instead of the delegate's own advertiser and
 * discoverer, all built on one executor. The delegate is given that executor before its advertiser
 * and discoverer are wrapped.
 */
package net.jallazo;

import app.mesh.sdk.core.lib.broadcast.api.Advertiser;
import app.mesh.sdk.core.lib.broadcast.api.Broadcaster;
import app.mesh.sdk.core.lib.broadcast.api.Discoverer;
import app.mesh.sdk.core.lib.retry.BackoffRetrier;

import java.util.concurrent.Executor;

public class BroadcastService implements Broadcaster {
    /** Used to retry starting and/or stopping */
    public static final BackoffRetrier.Policy DEFAULT_POLICY =
            new BackoffRetrier.Policy(5.0, 1.5, 60.0);
    
    private final DiscovererController discoverer;
    private final AdvertiserController advertiser;
    private final Broadcaster delegate;
    
    public BroadcastService(Broadcaster delegate,
                             Executor executor) {
        this.delegate = delegate;
        this.delegate.setExecutor(executor);
        
        this.advertiser = new AdvertiserController(delegate.getAdvertiser(),
                executor);
        this.discoverer = new DiscovererController(delegate.getDiscoverer(),
                executor);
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
        // Only the delegate is updated; the controllers keep the executor they were constructed
        // with.
        delegate.setExecutor(executor);
    }
}
