/*
 * Wraps an Advertiser so that start and stop requests go through a StartStopRetrier, which is
 * built with two retry actions, BroadcastService.DEFAULT_POLICY and the given executor. The
 * wrapped advertiser reports back to this controller. Each report confirms the retrier's state and
 * is then passed on to the outer listener, with the controller as the source. setListener must be
 * called before any callback arrives, because the forwarding methods call listener without a null
 * check.
 */
package net.jallazo;

import app.mesh.sdk.core.lib.broadcast.api.Advertiser;
import app.mesh.sdk.core.lib.broadcast.api.BroadcastError;
import app.mesh.sdk.core.lib.retry.Retrier;
import app.mesh.sdk.core.lib.retry.StartStopRetrier;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Interfaces with an advertiser object to ensure that it is resiliently started
 * and stopped. Automatically retries starting and stopping the advertiser as
 * necessary to preserve state.
 */
public class AdvertiserController implements Advertiser,
        Advertiser.Listener {
    
    /**
     * The wrapped advertiser; only the two retry actions call its start and stop.
     */
    private final Advertiser advertiser;
    private final StartStopRetrier retryController;
    private Advertiser.Listener listener;
    /**
     * Last id given to start. retryStart reuses it on every attempt and does nothing while it is
     * null; stop never clears it.
     */
    private UUID advertisementId;

    public AdvertiserController(Advertiser advertiser,
                                 Executor executor) {
        this.advertiser = advertiser;
        // Registering here is how confirmStarted and confirmStopped reach the retrier when the
        // wrapped advertiser reports back.
        this.advertiser.setListener(this);

        this.retryController = new StartStopRetrier(new Retrier.Action() {
            @Override
            public void run(int attempt) {
                retryStart(attempt);
            }
        }, new Retrier.Action() {
            @Override
            public void run(int attempt) {
                retryStop(attempt);
            }
        }, BroadcastService.DEFAULT_POLICY, executor);
    }
    
    /**
     * Attempt 1 is the first try and is not logged; only later attempts print a timestamped line.
     */
    private void retryStart(int attempt) {
        if (attempt > 1) {
            System.out.println(new Date() + ": Retrying to start advertiser "
                    + "(attempt #" + attempt + ": "
                    + advertiser);
        }
        if (advertisementId != null)
            advertiser.start(advertisementId);
    }

    private void retryStop(int attempt) {
        if (attempt > 1) {
            System.out.println(new Date() + ": Retrying to stop advertiser "
                    + "(attempt #" + attempt + ": "
                    + advertiser);
        }
        advertiser.stop();
    }
    
    /* AdvertiserController as Advertiser.Listener */

    @Override
    public void onStarted(Advertiser source) {
        retryController.confirmStarted();
        listener.onStarted(this);
    }
    
    @Override
    public void onStopped(Advertiser source) {
        retryController.confirmStopped();
        listener.onStopped(this);
    }
    
    @Override
    public void onError(Advertiser source, BroadcastError errorCode) {
        listener.onError(this, errorCode);
    }
    
    /* AdvertiserController as Advertiser */

    @Override
    public void setListener(Advertiser.Listener advertiserListener) {
        this.listener = advertiserListener;
    }

    @Override
    public void start(UUID advertisementId) {
        // Stored before requestStart so the start action sees this id whenever the retrier runs
        // it.
        this.advertisementId = advertisementId;
        retryController.requestStart();
    }

    @Override
    public void stop() {
        retryController.requestStop();
    }
}
