package com.zalrebex.zangj.screens.P2PConnection;

import java.util.List;

/**
 * The first payload of a transfer: the conversations, the text messages and how many messages
 * follow in all.
 */
public class JsonModel {

    private List<ZangiConversationP2P> conversations;
    private List<ZangiMessageP2P> messages;
    private int messageCount;

    public List<ZangiConversationP2P> getConversations() {
        return conversations;
    }

    public void setConversations(List<ZangiConversationP2P> conversations) {
        this.conversations = conversations;
    }

    public List<ZangiMessageP2P> getMessages() {
        return messages;
    }

    public void setMessages(List<ZangiMessageP2P> messages) {
        this.messages = messages;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }
}
