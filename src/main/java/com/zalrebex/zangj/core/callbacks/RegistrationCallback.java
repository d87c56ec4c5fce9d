package com.zalrebex.zangj.core.callbacks;

import com.zalrebex.zangj.core.model.http.ServiceResult;

/**
 * The steps of a registration request: before it is sent and with the server's answer.
 */
public interface RegistrationCallback {
    Object onPreExecute();

    Object onPostExecute(ServiceResult<?> result);
}
