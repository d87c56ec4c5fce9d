// Stand-in for the mesh SDK's retry utilities (not served): runs an action on the given executor and, until
// cancel() is called, runs it again after a delay that grows by the policy's factor up to its maximum.
package app.mesh.sdk.core.lib.retry;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class BackoffRetrier implements Retrier {
    private static final ScheduledExecutorService TIMER =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "BackoffRetrier");
                    t.setDaemon(true);
                    return t;
                }
            });

    private final Action action;
    private final Policy policy;
    private final Executor executor;
    /** Bumped by request and cancel, so that tries of an earlier request stop. */
    private int round;

    public BackoffRetrier(Action action, Policy policy, Executor executor) {
        this.action = action;
        this.policy = policy;
        this.executor = executor;
    }

    @Override
    public synchronized void request() {
        attempt(++round, 1);
    }

    @Override
    public synchronized void cancel() {
        round++;
    }

    private synchronized void attempt(final int requestRound, final int attempt) {
        if (requestRound != round)
            return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                action.run(attempt);
            }
        });
        long delay = (long) (policy.delaySeconds(attempt) * 1000);
        TIMER.schedule(new Runnable() {
            @Override
            public void run() {
                attempt(requestRound, attempt + 1);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /** Seconds to wait after attempt n: initial * factor^(n-1), at most max. */
    public static class Policy {
        private final double initialSeconds;
        private final double factor;
        private final double maxSeconds;

        public Policy(double initialSeconds, double factor, double maxSeconds) {
            this.initialSeconds = initialSeconds;
            this.factor = factor;
            this.maxSeconds = maxSeconds;
        }

        double delaySeconds(int attempt) {
            return Math.min(initialSeconds * Math.pow(factor, attempt - 1), maxSeconds);
        }
    }
}
