package com.zalrebex.zangj.core.model.sms;

/** The JSON payload that asks for a user's status. */
public class InstMessageRequestStatus {

    private String jid;

    public InstMessageRequestStatus(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }
}
