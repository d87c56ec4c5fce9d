/*
 * Uploads one local file to a signed URL with an HTTP PUT on a background thread and reports
 * progress and outcome by message id. The signed URL comes from ZangiHttpClient using the first
 * three arguments, and the file is read from args[4] in 4096-byte chunks. Each chunk is reported
 * as a percentage to both listeners. An id found in pendingTransfers.transferIds means the
 * transfer was cancelled: the id is removed and the upload ends with null, either from the loop
 * check or from the exception updateProgress throws. A null result notifies both listeners of the
 * error; otherwise transferCallback gets onComplete with localPath.
 */
package com.zalrebex.zangj.core.transfer.impl.aws;

import android.os.AsyncTask;

import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.transfer2.BaseTransferHandler;
import com.zalrebex.zangj.core.transfer2.TransferCallbackDispatcher;
import com.zalrebex.zangj.core.transfer.api.TransferListener;
import com.zalrebex.zangj.core.model.http.ServiceResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUploadTask extends AsyncTask<String, String, String> {

    private static final String TAG = FileUploadTask.class.getCanonicalName();
    private TransferListener progressListener;
    private BaseTransferHandler pendingTransfers;
    private TransferCallbackDispatcher transferCallback;
    /**
     * Last reported percentage of the file sent.
     */
    private long progress;
    private int messageId;
    private String localPath;

    /**
     * notifyStart runs before transferCallback and pendingTransfers are assigned; this works only
     * because notifyStart touches progressListener alone.
     */
    public FileUploadTask(TransferListener transferListener, int id, TransferCallbackDispatcher callback, BaseTransferHandler pendingTransfers) {
        this.progressListener = transferListener;
        this.messageId = id;
        notifyStart(messageId);
        this.transferCallback = callback;
        this.pendingTransfers = pendingTransfers;
    }

    private void notifyStart(int id) {
        progressListener.onProgress(id);
    }

    /**
     * On cancellation the id is removed and an IllegalStateException is thrown; the inner catch
     * around the write loop turns it into a null result and an error callback.
     */
    private void updateProgress(long progress) {
        this.progress = progress;

        if (pendingTransfers.transferIds.contains(messageId)) {
            Logger.d("AMAZONE_FILE_INFO_ULPOAD", "ID_LIST_SIZE_PROGRESS" + pendingTransfers.transferIds.size());
            pendingTransfers.transferIds.remove(messageId);
            throw new IllegalStateException("Transfer cancelled: " + messageId);
        }
        progressListener.onBytesTransferred(messageId, this.progress);
        transferCallback.onBytesTransferred(messageId, this.progress);
    }

    @Override
    protected String doInBackground(String... strings) {
        return uploadFile(strings);
    }

    @Override
    protected void onPostExecute(String result) {
        onUploadFinished(result);
    }
    /**
     * Uses the same argument layout as the download task: 0 to 2 for getSignedUrl, 3 returned on
     * success, 4 the file to send. Success also requires an HTTP 200 reply.
     */
    protected String uploadFile(String... args) {
        // args : [4] filePath

        ServiceResult<String> result = ZangiHttpClient.getInstance().getSignedUrl(args[0], args[1], args[2], false);

        localPath = args[4];

        if (result != null && result.getBody() != null) {

            File currentFile = new File(args[4]);
            FileInputStream stream = null;
            HttpURLConnection httpConn = null;
            long totalBytes;
            try {
                // File.length gives 0 for a missing file; the FileInputStream on the next line
                // then throws, and the outer catch returns null.
                totalBytes = currentFile.length();
                stream = new FileInputStream(currentFile);
                URL url = new URL(result.getBody());
                Logger.d("AMAZONE_FILE_INFO_ULPOAD", "UPLOAD_FILE_LENGTH ====== " + totalBytes);
                httpConn = (HttpURLConnection) url.openConnection();

                httpConn.setDoOutput(true);

                try {
                    httpConn.setRequestMethod("PUT");
                    // Fixed-length streaming sends the body without buffering it, and the
                    // connection expects exactly this many bytes to be written.
                    httpConn.setFixedLengthStreamingMode((int) totalBytes);
                    httpConn.setRequestProperty("Content-Type", "application/octet-stream");
                    OutputStream outputStream = httpConn.getOutputStream();
                    byte[] data = new byte[4096];
                    // Priming read; the loop reads the next chunk at its end, and stops on -1 at
                    // end of file.
                    int readBytes = stream.read(data, 0, data.length);
                    long total = 0;
                    try {
                        while (readBytes > 0) {
                            // Returning here still runs both finally blocks, so the file stream is
                            // closed and the connection disconnected.
                            if (pendingTransfers.transferIds.contains(messageId)) {
                                Logger.d("AMAZONE_FILE_INFO_ULPOAD", "ID_LIST_SIZE_UPLOAD" + pendingTransfers.transferIds.size());
                                pendingTransfers.transferIds.remove(messageId);
                                return null;
                            }
                            total += readBytes;
                            // publishing the progress....
                            updateProgress((long) ((total * 100) / totalBytes));
                            outputStream.write(data, 0, readBytes);
                            readBytes = stream.read(data, 0, data.length);

                        }

                        outputStream.flush();

                    } catch (Exception e) {
                        Logger.d("AMAZONE_FILE_INFO_ULPOAD", "AMAZONE_FILE_INFO_ULPOAD_error 2" + e.getMessage());
                        return null;
                    } finally {
                        // The outer finally closes the stream again; a second close of a
                        // FileInputStream has no effect.
                        stream.close();
                    }
                    // Reading the response code completes the request; any status other than 200
                    // counts as a failure.
                    if (httpConn.getResponseCode() == 200) {
                        publishProgress("100");
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    Logger.d("AMAZONE_FILE_INFO_ULPOAD", "AMAZONE_FILE_INFO_ULPOAD_error 3" + e.getMessage());
                    return null;
                }
            } catch (Exception e) {
                Logger.d("AMAZONE_FILE_INFO_ULPOAD", "AMAZONE_FILE_INFO_ULPOAD_error 1" + e.getMessage());
                return null;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }

            return args[3];
        }
        return null;
    }

    /**
     * Unlike the download task, a failure here notifies both progressListener and
     * transferCallback.
     */
    protected void onUploadFinished(String result) {
        if (result == null) {
            progressListener.onError(messageId);
            transferCallback.onError(messageId);
        } else {
            transferCallback.onComplete(messageId, localPath);
        }
    }
}
