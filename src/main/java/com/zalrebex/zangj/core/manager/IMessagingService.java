/*
 * Contract of the chat transport. start2 and stop bracket its life, and it reports to one
 * MessagingListener, the one given to setListener and returned by getListener. Connection and
 * registration changes come in through onConnectionState and onRegistrationEvent. The current jid
 * and conversation are set and read here in pairs. Several methods share names and parameter lists
 * with MessagingListener callbacks (onRegistrationEvent, onFileStateChanged), so an implementation
 * can pass them straight on to its listener.
 */
package com.zalrebex.zangj.core.manager;

import com.zalrebex.zangj.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangj.core.manager.impl.MessagingListener;
import com.zalrebex.zangj.core.manager.impl.MessagingService.FileState;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.transfer.api.TransferListener;

import java.util.List;
import java.util.Map;

/**
 * The chat transport: creating, sending and storing messages, seen and typing states, file
 * transfers and group events.
 */
public interface IMessagingService {
    boolean start2();

    boolean stop();

    /**
     * The getter returns a single MessagingListener, so the interface holds one listener at a
     * time.
     */
    void setListener(MessagingListener listener);

    MessagingListener getListener();

    void onConnectionState(boolean isConnected);

    void onRegistrationEvent(ZangiRegistrationEventArgs eventArgs);

    void resumeMessaging();

    void setInForeground(boolean inForeground);

    /**
     * Paired with getCurrentJid; setCurrentConversation and getConversation are the matching pair
     * for the Conversation object.
     */
    void setCurrentJid(String jid);

    String getCurrentJid();

    void setCurrentConversation(Conversation conversation);

    Conversation getConversation();

    ZangiMessage createTextMessage(String to, boolean forceGroup, String text);

    ZangiMessage createInfoMessage(String from, String to, boolean isGroup, String text);

    ZangiMessage createTextReply(String jiTo, String convNameTo, boolean isGroup, Map<String, Integer> smilesLink, ZangiMessage replyTo);

    ZangiMessage createStickerMessage(String jiTo, String msgInfo, boolean isGroup);

    ZangiMessage createShareMessage(String jiTo, ZangiMessage share, String message, String jiid, boolean isGroup);

    void saveMessage(ZangiMessage message);

    int sendMessagePacket(ZangiMessage message);

    void sendTextToConversation(String msgInfo, boolean isGroup);

    void addSystemMessage(String jid, String text);

    void sendTypingStatus(boolean typing);

    void requestCurrentUserStatus();

    void requestUserStatus(String jid);

    void sendOnlineStatus();

    void markConversationSeen(String jid, boolean onlyForeground, boolean lastOnly);

    boolean sendMessageSeen(String from, String msgId);

    void markMessagesDeleted(List<ZangiMessage> messages);

    void notifyListener(String value);

    void notifyMessageFlag(boolean flag, ZangiMessage message);

    void sendFile(ZangiMessage msg);

    void sendAudioFile(ZangiMessage msg);

    void sendFileMessage(ZangiMessage message);

    void uploadFile(ZangiMessage msg);

    void downloadFile(ZangiMessage dbMessage);

    boolean isFileUploading(String msgId);

    void addTransferListener(ZangiMessage msg, TransferListener listener);

    /**
     * Same parameters as MessagingListener.onFileStateChanged, with FileState from
     * MessagingService.
     */
    void onFileStateChanged(FileState state, int id, String path);

    void onInviteResult(ZangiMessage message);

    void onGroupCreated(Conversation zc);

    void onGroupLeave(Conversation zc, boolean deleteHistory);

    void onGroupMemberKicked(Conversation zc, GroupMember member);

    void onGroupMemberJoined(Conversation zc, GroupMember member);

    void onGroupRoomChanged(Conversation zc, String value);

    void onGroupAvatarChanged(Conversation conv, boolean dontNotify);
}
