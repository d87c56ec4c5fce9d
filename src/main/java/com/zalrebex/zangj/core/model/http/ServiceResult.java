/*
 * Wraps a server reply in a status, a message and a body of the generic type T, so one class fits
 * every endpoint.
 */
package com.zalrebex.zangj.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnore;

/** The server's answer to every request: {"status", "message", "body"}. */
public class ServiceResult<T> {

    private ServiceResultEnum status;
    private String message;
    private T body;

    /**
     * Kept out of JSON, so this derived flag is neither written nor expected as a field.
     */
    @JsonIgnore
    public boolean isOk() {
        // A null status, as when the reply lacks one, counts as not ok.
        return status == ServiceResultEnum.SUCCESS;
    }

    public ServiceResultEnum getStatus() {
        return status;
    }

    public void setStatus(ServiceResultEnum status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }
}
