package com.zalrebex.zangj.core.model.sms;

import java.io.Serializable;

/** An instant (control) message as JSON from the engine; Serializable to travel in an Intent. */
public class InstantMessage implements Serializable {

    private String from;
    private String alias;
    private String msgId;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
