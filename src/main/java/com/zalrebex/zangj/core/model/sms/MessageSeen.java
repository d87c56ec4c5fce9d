package com.zalrebex.zangj.core.model.sms;

/** The JSON payload that tells a sender its message was seen. */
public class MessageSeen {

    private String from;
    private String msgId;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
