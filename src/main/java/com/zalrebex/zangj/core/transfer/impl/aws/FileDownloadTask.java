/*
 * Downloads one remote file on a background thread and reports its progress and outcome by message
 * id. doInBackground asks ZangiHttpClient for a signed URL built from the first three arguments,
 * then streams that URL into the local path in args[4]. Each chunk is reported as a percentage to
 * both the TransferListener and the TransferCallbackDispatcher. An id found in
 * pendingTransfers.transferIds means the transfer was cancelled: the id is removed and the
 * download stops with a null result. onPostExecute turns a null result into
 * transferCallback.onError and anything else into onComplete with localPath.
 */
package com.zalrebex.zangj.core.transfer.impl.aws;

import android.os.AsyncTask;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.transfer2.BaseTransferHandler;
import com.zalrebex.zangj.core.transfer2.TransferCallbackDispatcher;
import com.zalrebex.zangj.core.transfer.api.TransferListener;
import com.zalrebex.zangj.core.model.http.ServiceResult;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloadTask extends AsyncTask<String, Integer, String> {

    private int messageId;
    /**
     * Last reported percentage, not a byte count; null until the first chunk is reported.
     */
    private Long progress;
    private TransferListener progressListener;
    private BaseTransferHandler pendingTransfers;
    private TransferCallbackDispatcher transferCallback;
    private String localPath;

    /**
     * Fires notifyStart at construction time, so the listener hears onProgress before execute is
     * called; transferListener must be non-null.
     */
    public FileDownloadTask(int id, TransferListener transferListener, TransferCallbackDispatcher callback, BaseTransferHandler pendingTransfers) {
        this.progressListener = transferListener;
        this.transferCallback = callback;
        this.messageId = id;
        this.pendingTransfers = pendingTransfers;
        notifyStart(messageId);
    }

    /**
     * Reports the messageId field; the id parameter is ignored, though the constructor passes the
     * same value.
     */
    private void notifyStart(int id) {
        progressListener.onProgress(messageId);
    }

    /**
     * A cancelled id is only logged here and left in the set, so the cancel check in the download
     * loop still sees it, removes it and aborts.
     */
    private void updateProgress(long progress) {
        this.progress = progress;

        if (pendingTransfers.transferIds.contains(messageId)) {
            Logger.d("AMAZONE_FILE_INFO_DOWNLOAD", "ID_LIST_SIZE_PROGRESS" + pendingTransfers.transferIds.size());
            return;
        }
        Logger.d("AMAZONE_FILE_INFO_DOWNLOAD", "ID ========" + messageId);
        progressListener.onBytesTransferred(messageId, this.progress);
        transferCallback.onBytesTransferred(messageId, this.progress);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... strings) {
        return downloadFile(strings);
    }


    @Override
    protected void onPostExecute(String result) {
        onDownloadFinished(result);
    }


    /**
     * Argument layout: 0 to 2 go to getSignedUrl, 3 is returned on success, 4 is the local target
     * path. Returns null when no signed URL comes back, on any exception, or on cancellation.
     */
    protected String downloadFile(String... args) {
        ServiceResult<String> result = ZangiHttpClient.getInstance().getSignedUrl(args[0], args[1], args[2], false);
        localPath = args[4];
        if (result != null && result.getBody() != null) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(result.getBody());
                URLConnection connection = url.openConnection();
                connection.connect();
                // The first connection is used only to learn the content length and is then
                // closed; the body is fetched by a second request through openStream.
                // getContentLength gives -1 when the length is unknown.
                long fileLength = connection.getContentLength();
                connection.getInputStream().close();
                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);


                output = new FileOutputStream(localPath);
                byte data[] = new byte[1024];
                long total = 0;
                int count = 0;
                while ((count = input.read(data)) != -1) {
                    // Checked before each chunk is written, so a cancelled download leaves a
                    // partial file at localPath; only progressListener gets onError on this path.
                    if (pendingTransfers.transferIds.contains(messageId)) {
                        Logger.d("AMAZONE_FILE_INFO_DOWNLOAD", "ID_LIST_SIZE_DOWNLOAD" + pendingTransfers.transferIds.size());
                        pendingTransfers.transferIds.remove(messageId);
                        progressListener.onError(messageId);
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) {
                        // Integer percentage, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
                        // Skipped when the length is unknown, so no percentage is reported then.
                        updateProgress((long) ((total * 100) / fileLength));
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Any failure, including a bad URL or an unwritable path, becomes null, which
                // onDownloadFinished reports as transferCallback.onError.
                return null;
            } finally {
                closeQuietly(output);
                closeQuietly(input);
            }

            // Only its non-null value matters; onDownloadFinished reports localPath, not this
            // string.
            return args[3];
        }
        return null;
    }

    protected void onDownloadFinished(String result) {
        if (result == null) {
            transferCallback.onError(messageId);
        } else {
            transferCallback.onComplete(messageId, localPath);
        }
    }

    /**
     * Per Closeable, closing an already closed stream has no effect, so the finally block can
     * safely run after the explicit closes on the success path.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
