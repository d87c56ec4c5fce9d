package com.zalrebex.zangj.core.transfer;

import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.zangj.core.enums.ContactFilter;
import com.zalrebex.zangj.core.enums.MediaFilterType;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupChat;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.core.model.sms.LiveDuration;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangj.core.model.sms.info.ZangiMessageInfo;

import java.util.List;

/**
 * The local storage: settings, conversations, messages and their status, group members, live
 * durations, contacts and profiles. The forms that take a database work inside the caller's
 * transaction (the database's upgrade).
 */
public interface AccountManager extends ServiceModule {
    boolean getBoolean(String key, boolean defaultValue);

    String getString(String key, String defaultValue);

    void putString(String key, String value);

    void setString(String key, String value);

    void putSetting(String key, String value);

    List<Conversation> getAllConversations();

    Iterable<Conversation> getConversations(SQLiteDatabase db);

    Conversation getConversation(String jid);

    Conversation getConversation(long conversationId);

    Conversation findConversation(String jid);

    Conversation findConversationById(Long conversationId);

    List<Long> getConversationIdsByJid(String jid, SQLiteDatabase db);

    boolean saveConversation(Conversation conversation);

    void updateConversation(Conversation conversation, boolean isMessage);

    void updateConversation(Conversation conversation, SQLiteDatabase db);

    void deleteConversation(Conversation conversation);

    void deleteAllConversations();

    void deleteGroupConversations();

    boolean saveGroupChat(GroupChat groupChat);

    void updateGroupChat(GroupChat groupChat);

    void deleteGroupMember(GroupMember member);

    ZangiMessage getMessage(String msgId);

    ZangiMessage getMessageById(String id);

    ZangiMessage getLastMessage(String jid);

    List<ZangiMessage> getMessagesForChat(String jid);

    List<ZangiMessage> getMessagesByConversationId(long conversationId, SQLiteDatabase db);

    Iterable<ZangiMessage> getOldMessages(SQLiteDatabase db);

    List<ZangiMessage> getSharedMessages(String jid, String search, MediaFilterType type);

    List<ZangiMessage> searchMessages(String query);

    List<ZangiMessage> getUndeliveredMessages(String jid);

    List<ZangiMessage> getUndeliveredFiles();

    int getUnreadCount();

    /**
     * The engine's message store: a page of the chat (oldest first), its unread count and the
     * preview texts of its unread messages, and a feature setting.
     */
    List<ZangiMessage> getMessages(String jid, int count, int offset);

    int getUnreadCount(String jid);

    List<String> getUnreadMessageTexts(String jid);

    boolean isFeatureEnabled(String key, boolean defaultValue);

    /**
     * Media and voice messages with the time they arrived or were sent, to remove them once the
     * time to keep media is over.
     */
    List<ZangiMessage> getLiveMessages();

    void insertMessage(ZangiMessage message);

    void insertMessage(ZangiMessage message, SQLiteDatabase db);

    /**
     * Stores the message in its conversation, made when there is none, and returns that.
     */
    Conversation insertMessageForConversation(ZangiMessage message);

    void saveMessage(ZangiMessage message);

    void handleFileMessage(ZangiMessage message);

    void updateMessage(ZangiMessage message);

    void updateMessage(ZangiMessage message, SQLiteDatabase db);

    void updateMessageContent(ZangiMessage message);

    void deleteMessage(String msgId);

    void saveTransferId(String msgId, int transferId);

    void markSeen(String jid, String msgId);

    void updateSeen(String jid, String msgId);

    void markAsRead(String jid);

    void resetUnreadCount(String jid);

    void insertMessageInfo(ZangiMessageInfo info);

    void saveMessageInfo(ZangiMessageInfo info);

    void updateMessageInfo(ZangiMessageInfo info);

    MessageStatusInfo getMessageStatusInfo(String msgId, String userId);

    List<MessageStatusInfo> getStatusInfos(String msgId, int status);

    void insertMessageStatus(MessageStatusInfo info);

    void updateMessageStatus(MessageStatusInfo info);

    void insertLiveDuration(LiveDuration liveDuration);

    List<ZangiContact> getContacts();

    ZangiContact findContact(String number);

    /**
     * The stored number record (with its favourite flag) for a number, null when none is stored.
     */
    ZangiNumber findNumber(String number);

    /**
     * The stored number when it belongs to a user of the app, else null.
     */
    ZangiNumber findZangiNumber(String number);

    /**
     * Stored numbers of the filter's kind whose number or contact name holds the query.
     */
    List<ZangiNumber> findNumbers(ContactFilter filter, String query);

    ZangiContact getContactById(Long id);

    ZangiContact getContactByExtId(Long extId);

    ZangiContact getContactByNumber(String number);

    List<ZangiContact> searchContacts(String key, int checkWhat, boolean fillNumbers);

    void saveContact(ZangiNumber number);

    void saveContact(ZangiContact contact);

    void updateContact(ZangiNumber number);

    Profile getProfile(String number);

    List<Profile> getProfilesByNumber(String number);

    /** Stores the profile under its number, in place of the one stored. */
    void saveProfile(Profile profile);
}
