/*
 * A listener that transfer tasks report to. It forwards each event to the per-id listener attached
 * through BaseTransferHandler.enqueueById and to the callback given at construction. All
 * forwarding runs on this instance's own single-thread executor, so listeners get events in
 * arrival order, off the caller's thread. onComplete and onError shut that executor down; tasks
 * already queued still run, but any later event is rejected.
 */
package com.zalrebex.zangj.core.transfer2;

import com.zalrebex.zangj.core.transfer.api.TransferListener;
import com.zalrebex.zangj.core.contacts.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransferCallbackDispatcher implements TransferListener {

	private final static String TAG = TransferCallbackDispatcher.class.getCanonicalName();

	/**
	 * One worker thread per dispatcher; it is released only by the shutdown in onComplete or
	 * onError.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private TransferListener callback;
	private boolean isCancelled;
	private BaseTransferHandler handler;
	
	TransferCallbackDispatcher(BaseTransferHandler handler, TransferListener callback, boolean isCancelled, int progress) {
		this.callback = callback;
		this.handler = handler;
		this.isCancelled = isCancelled;
		onProgress(progress);
	}
	
	@Override
	public void onStart() {
	}

	@Override
	public void onBytesTransferred(final int transferId, final long progress) {
		final TransferListener queuedListenr = handler.getTransferListener(transferId);
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// The per-id listener is looked up when the task runs, so one registered later
				// through enqueueById still gets these bytes; the one seen when queued is kept in case
				// completion has removed it since.
				TransferListener listenr = handler.getTransferListener(transferId);
				if (listenr == null) {
					listenr = queuedListenr;
				}
				if (listenr != null) {
					listenr.onBytesTransferred(transferId, progress);
				}
			}
		});
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				Logger.debug(TAG, "" + " _FILE_TRANS_LOG_TAG_ onProgressChanged" + " progress = " + progress + " id = " + transferId);
				if (callback == null) {
					return;
				}
				callback.onBytesTransferred(transferId, progress);
			}
		});
	}

	@Override
	public void onProgress(final int progress) {
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				if (callback == null) {
					return;
				}
				callback.onProgress(progress);
			}
		});
	}

	@Override
	public void onComplete(final int transferId,final String key) {
		// Captured before queuing because removeTransferListener, called below, clears the entry
		// at once, so a lookup made when the task runs would find nothing.
		final TransferListener listenr = handler.getTransferListener(transferId);
		executor.execute(new Runnable() {

			@Override
			public void run() {
				if (listenr != null) {
					listenr.onComplete(transferId, key);
				}
			}
		});
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (isCancelled) {
				}
				if (callback == null) {
					return;
				}
				callback.onComplete(transferId, key);
			}
		});
		handler.removeTransferListener(transferId);
		// Both completion tasks are already queued, so they still run after shutdown.
		executor.shutdown();
	}

	@Override
	public void onError(final int transferId) {
		// Errors go only to the per-id listener, looked up when the task runs; the construction
		// callback is not told, and the handler's maps keep the id.
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				final TransferListener listenr = handler.getTransferListener(transferId);
				if (listenr != null) {
					listenr.onError(transferId);
				}
			}
		});
		executor.shutdown();
	}
}
