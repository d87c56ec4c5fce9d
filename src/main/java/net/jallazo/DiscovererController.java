/*
 * Wraps a Discoverer so that start() and stop() become requests to a StartStopRetrier. The retrier
 * is built with two actions that call the wrapped discoverer's start and stop, with
 * BroadcastService.DEFAULT_POLICY and with the given executor. The controller registers itself as
 * the wrapped discoverer's listener. It confirms each started or stopped callback to the retrier,
 * then forwards the callback to its own listener with itself as the source. setListener must be
 * called before the wrapped discoverer reports anything, because each callback uses the listener
 * without a null check.
 */
package net.jallazo;

import app.mesh.sdk.core.lib.broadcast.api.BroadcastError;
import app.mesh.sdk.core.lib.broadcast.api.Discoverer;
import app.mesh.sdk.core.lib.retry.Retrier;
import app.mesh.sdk.core.lib.retry.StartStopRetrier;

import java.util.Date;
import java.util.concurrent.Executor;

/**
 * Interfaces with a discoverer object to ensure that it is resiliently started
 * and stopped. Automatically retries starting and stopping the discoverer as
 * necessary to preserve state.
 */
public class DiscovererController implements Discoverer,
        Discoverer.Listener {

    private final Discoverer discoverer;
    private final StartStopRetrier retryController;
    private Discoverer.Listener listener;

    public DiscovererController(Discoverer discoverer,
                                Executor executor) {
        this.discoverer = discoverer;
        // Registering here routes every callback of the wrapped discoverer through this
        // controller, so the retrier is confirmed before the outside listener hears of the change.
        this.discoverer.setListener(this);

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

    private void retryStart(int attempt) {
        // An attempt number above 1 marks a repeat, so only repeats are logged with a timestamp;
        // the start call itself runs on every attempt, the first included.
        if (attempt > 1) {
            System.out.println(new Date() + ": Retrying to start discoverer "
                    + "(attempt #" + attempt + ": "
                    + discoverer);
        }
        discoverer.start();
    }

    private void retryStop(int attempt) {
        if (attempt > 1) {
            System.out.println(new Date() + ": Retrying to stop discoverer "
                    + "(attempt #" + attempt + ": "
                    + discoverer);
        }
        discoverer.stop();
    }

    /* DiscovererController as Discoverer.Listener */

    @Override
    public void onStarted(Discoverer source) {
        // Confirming before forwarding means the retrier already holds the started state when the
        // outside listener reacts, for instance by calling stop.
        retryController.confirmStarted();
        listener.onStarted(this);
    }

    @Override
    public void onStopped(Discoverer source) {
        retryController.confirmStopped();
        listener.onStopped(this);
    }

    @Override
    public void onError(Discoverer source, BroadcastError errorCode) {
        // Errors are only forwarded; the retrier is told nothing about them, so its state depends
        // on started and stopped callbacks alone.
        listener.onError(this, errorCode);
    }

    /* DiscovererController as Discoverer */

    @Override
    public void setListener(Discoverer.Listener discovererListener) {
        this.listener = discovererListener;
    }

    @Override
    public void start() {
        retryController.requestStart();
    }

    @Override
    public void stop() {
        retryController.requestStop();
    }
}
