package com.zalrebex.zangj.core.model.sms;

import java.io.Serializable;

/** A chat as the chat background sees it; Conversation is the full chat. */
public class ZangiConversation implements Serializable {

    private String backgroundPath;

    public String getBackgroundPath() {
        return backgroundPath;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }
}
