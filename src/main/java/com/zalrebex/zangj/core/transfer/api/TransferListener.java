package com.zalrebex.zangj.core.transfer.api;

/**
 * Progress of one file transfer, by transfer id.
 */
public interface TransferListener {
    void onStart();

    void onBytesTransferred(int transferId, long bytes);

    void onProgress(int progress);

    void onComplete(int transferId, String key);

    void onError(int transferId);
}
