package com.zalrebex.zangj.core.model.sms;

/** The JSON payload of the user's online status. */
public class OnlineStatus {

    private boolean online;

    public OnlineStatus(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }
}
