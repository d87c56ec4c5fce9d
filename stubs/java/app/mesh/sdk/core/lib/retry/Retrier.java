// Stand-in for the mesh SDK's retry utilities (not served): something tried again until it is confirmed.
package app.mesh.sdk.core.lib.retry;

public interface Retrier {
    /** Starts trying, from attempt 1. */
    void request();

    /** No more tries: the last one was confirmed, or it is no longer wanted. */
    void cancel();

    interface Action {
        /** attempt counts from 1 */
        void run(int attempt);
    }
}
