/*
 * Base for transfer services that turn one domain object into TransferInfo entries and start one
 * AWS task per entry. Subclasses supply the object's key and the entry list; enqueue asks for
 * download entries and starts FileDownloadTask, and enqueueWithPriority asks for upload entries
 * and starts FileUploadTask. Each task gets a fresh random id and a TransferCallbackDispatcher
 * stored under that id. enqueueById can later attach another listener to the id, which the
 * dispatcher reads through getTransferListener, and removeTransferListener clears both maps when
 * the dispatcher completes.
 */
package com.zalrebex.zangj.core.transfer2;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zalrebex.zangj.core.transfer.api.TransferListener;
import com.zalrebex.zangj.core.transfer.api.TransferService;
import com.zalrebex.zangj.core.transfer.impl.aws.FileDownloadTask;
import com.zalrebex.zangj.core.transfer.impl.aws.FileUploadTask;
import com.zalrebex.zangj.core.transfer.impl.aws.RemoteFileDeleteTask;
import com.zalrebex.zangj.core.contacts.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BaseTransferHandler<T, V> implements TransferService<T, V> {

    protected final String TAG = getClass().getCanonicalName();

    /**
     * Dispatchers keyed by transfer id; an entry must already be here for enqueueById to attach a
     * listener to that id.
     */
    private final Map<Integer, TransferCallbackDispatcher> transferListeners = new ConcurrentHashMap<>();
    /**
     * Listeners attached by enqueueById; int ids box to Integer keys, so lookups by int id match
     * them.
     */
    private final Map<Object, TransferListener> transferCallbacks = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Set<Integer> transferIds = new HashSet<Integer>();
    /**
     * Core size 0 and maximum 1 with an unbounded queue: at most one worker runs tasks in
     * submission order, and it exits after 100 ms idle, with a new one starting on the next task.
     */
    private ExecutorService awsExecutor = new ThreadPoolExecutor(0, 1, 100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread th = new Thread(r, "AWS CALLBACK ThreadExecutor");
            th.setPriority(Thread.NORM_PRIORITY);
            return th;
        }
    }
    );

    private ExecutorService singleThreadExecutor = new ThreadPoolExecutor(0, 1, 100, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread th = new Thread(r, "ZangiFileTransferServiceImpl SingleThreadExecutor Thread");
            th.setPriority(Thread.NORM_PRIORITY);
            return th;
        }
    }
    );

    protected BaseTransferHandler() {
    }

    public abstract V getTransferKey(T object);

    /**
     * Returns null when no entries can be built; an empty list makes enqueue start nothing and
     * call no listener.
     */
    public abstract List<TransferInfo> fetchTransferInfo(T object, boolean isDownload);

    @Override
    public void enqueueWithPriority(final T object, final TransferListener listener, int p) {
        List<TransferInfo> infos = fetchTransferInfo(object, false);

        if (infos != null) {
            for (TransferInfo transferInfo : infos) {
                if (transferInfo != null) {
                    // Ids fall in 1000..9000999, since nextInt(9000000) gives 0..8999999 and 1000
                    // is added.
                    int newId = new Random().nextInt(9000000) + 1000;
                    // The dispatcher is stored first so that the task receives this same instance
                    // through get(newId).
                    transferListeners.put(newId, new TransferCallbackDispatcher(this, listener, false, newId));
                    FileUploadTask fileUploadTask = new FileUploadTask(listener, newId, transferListeners.get(newId), BaseTransferHandler.this);
                    Logger.info("AMAZONE_FILE_INFO_ULPOAD", "UPLOAD FILE BUCKET ======== " + transferInfo.getBucket());
                    Logger.info("AMAZONE_FILE_INFO_ULPOAD", "UPLOAD FILE NAME ======== " + transferInfo.getKey());
                    // Every non-null entry must carry a file, since its name and absolute path go
                    // to the task; the last argument is the priority as text, e.g. 5 becomes "5".
                    fileUploadTask.execute(transferInfo.getBucket(), "PUT", transferInfo.getKey(), transferInfo.getFile().getName(), transferInfo.getFile().getAbsolutePath(),
                            String.valueOf(p));
                } else {
                    Logger.error(TAG, " _FILE_TRANS_LOG_TAG_ upload().onError NULL FileTransferInfo id = " + getTransferKey(object));
                    // A null entry gets no id or task; the listener is told only onStart.
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            }
        } else {
            // A null list also reaches the listener only as onStart.
            if (listener != null) {
                listener.onStart();
            }
            Logger.error(TAG, "upload() Can not fetch Transfer info ");
        }
    }

    @Override
    public void enqueue(final T object, final TransferListener listener) {
        List<TransferInfo> infos = fetchTransferInfo(object, true);
        if (infos != null) {
            for (TransferInfo transferInfo : infos) {
                if (transferInfo != null) {
                    int newId = new Random().nextInt(9000000) + 1000;
                    transferListeners.put(newId, new TransferCallbackDispatcher(this, listener, false, newId));
                    FileDownloadTask fileDownloadTask = new FileDownloadTask(newId, listener, transferListeners.get(newId), BaseTransferHandler.this);
                    // For downloads the last argument is the object's transfer key as text, e.g. a
                    // conversation id 77 becomes "77", in place of a priority.
                    fileDownloadTask.execute(transferInfo.getBucket(), "GET", transferInfo.getKey(), transferInfo.getFile().getName(), transferInfo.getFile().getAbsolutePath(), String.valueOf(getTransferKey(object)));
                } else {
                    Logger.error(TAG, " _FILE_TRANS_LOG_TAG_ download().onError NULL FileTransferInfo id = " + getTransferKey(object));
                    if (listener != null) {
                        listener.onStart();
                    }
                }
            }
        } else {
            Logger.error(TAG, "download() Can not fetch Transfer info ");
            if (listener != null) {
                listener.onStart();
            }
        }
    }

    public void deleteFile(String bucket, String key) {
        // Runs on AsyncTask's shared thread pool with bucket, "DELETE" and key, and reports to no
        // listener.
        RemoteFileDeleteTask deleteTask = new RemoteFileDeleteTask();
        deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bucket, "DELETE", key);
    }

    @Override
    public boolean isRunning(int id) {
        // Records the id in transferIds and reports true for any id.
        transferIds.add(id);
        return true;
    }

    /**
     * Called by the dispatcher on completion; clears the id from both maps.
     */
    public void removeTransferListener(int transferId) {
        if (transferListeners.containsKey(transferId)) {
            TransferCallbackDispatcher cb = transferListeners.get(transferId);
            if (cb != null) {
                transferListeners.remove(transferId);
            } else {
                Logger.debug(TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + transferId);
            }
        }

        if (transferCallbacks.containsKey(transferId)) {
            TransferListener cb1 = transferCallbacks.get(transferId);
            if (cb1 != null) {
                transferCallbacks.remove(transferId);
            } else {
                Logger.debug(TAG, " _FILE_TRANS_LOG_TAG_ _removeTransferListenerFromMap_ NOT containsKey _transferId = " + transferId);
            }
        }
    }

    public TransferListener getTransferListener(int transferId) {
        return transferCallbacks.get(transferId);
    }

    @Override
    public void enqueueById(final int transferId, final TransferListener callback) {
        // Registration runs later on awsExecutor, in order with other queued work. If the id's
        // dispatcher is already removed or was never created, the callback is dropped and only
        // logged.
        awsExecutor.execute(new Runnable() {

            @Override
            public void run() {
                long start = System.currentTimeMillis();
                TransferCallbackDispatcher cb = transferListeners.get(transferId);
                if (cb != null) {
                    transferCallbacks.put(transferId, callback);
                    Logger.info(TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_" + " registerAwsCallback ");
                } else {
                    Logger.debug(TAG, " _FILE_TRANS_LOG_TAG_ _registerAwsCallback_" + " NOT containsKey ");
                }
                long duration = System.currentTimeMillis() - start;
                Logger.debug(TAG, "AWS_ADAPTER_DURATIO = " + duration + "  registerAwsCallback ");
            }
        });
    }

    @Override
    public boolean supportsResume() {
        return true;
    }

    @Override
    public boolean supportsPause() {
        return true;
    }


}
