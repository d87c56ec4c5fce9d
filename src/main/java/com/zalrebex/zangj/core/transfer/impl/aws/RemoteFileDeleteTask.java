/*
 * Deletes a remote object by fetching a signed URL from ZangiHttpClient and sending an HTTP DELETE
 * to it in the background. The task result is the HTTP status code, or 0 when no signed URL was
 * returned or any step threw.
 */
package com.zalrebex.zangj.core.transfer.impl.aws;

import android.os.AsyncTask;

import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.model.http.ServiceResult;

import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteFileDeleteTask extends AsyncTask<String, Integer, Integer> {

    public RemoteFileDeleteTask() {
    }

    @Override
    protected Integer doInBackground(String... strings) {
        return deleteRemoteFile(strings);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onResultReceived(result);
    }


    /**
     * Arguments 0 to 2 go to getSignedUrl; extra arguments are not read.
     */
    protected Integer deleteRemoteFile(String... args) {
        ServiceResult<String> result = ZangiHttpClient.getInstance().getSignedUrl(args[0], args[1], args[2], false);

        Integer output = 0;
        if (result != null && result.getBody() != null) {
            try {
                URL url = new URL(result.getBody());
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
                httpConn.setDoOutput(true);
                httpConn.setRequestMethod("DELETE");
                httpConn.setRequestProperty("Content-Type", "application/octet-stream");
                // getResponseCode sends the request and waits for the reply, so the status is
                // known before disconnect.
                output = httpConn.getResponseCode();
                httpConn.disconnect();
            } catch (Exception e) {
            }
        }

        return output;
    }


    /**
     * Passes the code on to AsyncTask's own onPostExecute and triggers no other callback.
     */
    protected void onResultReceived(Integer result) {
        super.onPostExecute(result);
    }


}
