/*
 * Callbacks from the chat transport to the open chat: message events (created, received, updated,
 * edited, seen, deleted by id, flagged), instant messages, typing state, group events, plain
 * notices, registration changes and file transfer updates. IMessagingService holds one such
 * listener and declares methods that match several of these callbacks (notifyListener,
 * notifyMessageFlag, onFileStateChanged, onRegistrationEvent).
 */
package com.zalrebex.zangj.core.manager.impl;

import com.zalrebex.zangj.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangj.core.manager.impl.MessagingService.FileState;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.InstantMessage;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;

/**
 * What the chat transport tells the open chat.
 */
public interface MessagingListener {
    void onMessageCreated(ZangiMessage message);

    void onMessageReceived(ZangiMessage message);

    void onMessageUpdated(ZangiMessage message);

    void onMessageEdited(ZangiMessage message);

    void onMessageSeen(ZangiMessage message);

    void onMessageDeleted(String msgId);

    void onMessageFlag(boolean flag, ZangiMessage message);

    void onInstantMessage(InstantMessage message);

    void onTyping(int state);

    void onGroupEvent(Conversation conversation, String event);

    void onNotify(String value);

    void onRegistrationEvent(ZangiRegistrationEventArgs eventArgs);

    void onFileStateChanged(FileState state, int id, String path);

    /**
     * The old and new message ids belong to the same jid.
     */
    void onFileReplaced(String jid, String oldMsgId, String newMsgId);

    void onTransferIdCreated(String jid, String msgId, String rel, int transferId);
}
