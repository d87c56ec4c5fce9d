package com.zalrebex.zangj.core.transfer.api;

/**
 * Uploads (enqueueWithPriority) and downloads (enqueue) of the files of T objects.
 */
public interface TransferService<T, V> {
    void enqueueWithPriority(T object, TransferListener listener, int priority);

    void enqueue(T object, TransferListener listener);

    void enqueueById(int transferId, TransferListener listener);

    boolean isRunning(int transferId);

    boolean supportsResume();

    boolean supportsPause();

    /**
     * Called when messaging starts; a handler with nothing to prepare keeps this.
     */
    default void start() {
    }
}
