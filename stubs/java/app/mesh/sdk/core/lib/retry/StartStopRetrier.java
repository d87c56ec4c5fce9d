// Stand-in for the mesh SDK's retry utilities (not served): keeps something started or stopped, whichever
// was requested last, retrying the start or stop action with back-off until it is confirmed.
package app.mesh.sdk.core.lib.retry;

import java.util.concurrent.Executor;

public class StartStopRetrier {
    private final Retrier starter;
    private final Retrier stopper;

    public StartStopRetrier(Retrier.Action start, Retrier.Action stop,
                            BackoffRetrier.Policy policy, Executor executor) {
        starter = new BackoffRetrier(start, policy, executor);
        stopper = new BackoffRetrier(stop, policy, executor);
    }

    public void requestStart() {
        stopper.cancel();
        starter.request();
    }

    public void requestStop() {
        starter.cancel();
        stopper.request();
    }

    public void confirmStarted() {
        starter.cancel();
    }

    public void confirmStopped() {
        stopper.cancel();
    }
}
