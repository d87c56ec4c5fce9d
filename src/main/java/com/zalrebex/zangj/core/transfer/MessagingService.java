/*
 * Declares the chat side of the engine: start and registration checks, the foreground and paused
 * state, the open conversation, unread counts, and send and resend calls. The send and resend
 * calls take either the message's parts or a ready ZangiMessage.
 */
package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;

import java.util.Map;

/**
 * Chat: registration state, sending and resending messages, the open conversation.
 */
public interface MessagingService extends ServiceModule {
    boolean start();

    boolean isRegistered();

    String getRegisteredNumber();

    void setBackgroundMode(boolean backgroundMode);

    void setChatPaused(boolean paused);

    void notifyContactJoined(String number, String name);

    void setCurrentConversation(Conversation conversation);

    Conversation prepareConversation(String jid);

    Conversation getGroupConversation(String jid);

    ZangiMessage getLastMessage(String jid);

    int getUnreadMessageCount();

    /**
     * The two flags narrow the marking to when the app is in the foreground and to the last
     * message only.
     */
    void markConversationAsRead(String jid, boolean onlyForeground, boolean lastOnly);

    /**
     * sendMessage and sendTextMessage take the same arguments: the target jid, the text, whether
     * the jid is a group, the smilesLink string-to-integer map, and the message being replied to.
     */
    ZangiMessage sendMessage(String jid, String text, boolean isGroup, Map<String, Integer> smilesLink, ZangiMessage replyTo);

    ZangiMessage sendTextMessage(String jid, String text, boolean isGroup, Map<String, Integer> smilesLink, ZangiMessage replyTo);

    ZangiMessage sendInfoMessage(String jid, String text, boolean isGroup);

    ZangiMessage sendLocationMessage(String jid, String location, boolean isGroup, String text);

    /**
     * The contact, media and file sends take a complete ZangiMessage and return nothing. The text,
     * info and location sends take its parts and return a ZangiMessage.
     */
    void sendContactMessage(ZangiMessage message);

    void sendMediaMessage(ZangiMessage message);

    void sendFileMessage(ZangiMessage message);

    /**
     * Takes the earlier message plus the same smilesLink, reply and group arguments as
     * sendMessage, and returns a ZangiMessage.
     */
    ZangiMessage resendMessage(String jid, ZangiMessage message, Map<String, Integer> smilesLink, ZangiMessage replyTo, boolean isGroup);

    void resendIncomingFile(ZangiMessage message);

    void resendOutgoingFile(ZangiMessage message);

    /**
     * Sends the user's online status (the SHOW_ONLINE_STATUS setting) to the contacts.
     */
    void publishStatus();
}
