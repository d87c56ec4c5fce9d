/*
 * Keeps the app's local data in SQLite: key/value settings, conversations with their group rows
 * and member rows, messages with their status rows, links and live durations, message infos,
 * contacts with their numbers, and user profiles. One lazily made instance holds a DAO for each
 * message-related table and reaches the database through db() on each call rather than keeping a
 * handle. Conversation reads walk t_conversation newest first and pull in the group row and its
 * members, and full reads also pull the last message and unread count. Storing a message finds or
 * creates its conversation, saves the message, adds a link row per web address in its text, then
 * rewrites the conversation with the new last message and time. Several reads and writes catch
 * their exceptions, log them and fall back to a default, an empty or partial list, or false.
 */
package com.zalrebex.zangj.core.transfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Patterns;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.database.ChatMemberDao;
import com.zalrebex.zangj.core.database.DatabaseHelper;
import com.zalrebex.zangj.core.database.LinkDao;
import com.zalrebex.zangj.core.database.LiveDurationDao;
import com.zalrebex.zangj.core.database.MessageDao;
import com.zalrebex.zangj.core.database.MessageStatusDao;
import com.zalrebex.zangj.core.database2.ZangiDatabase;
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
import com.zalrebex.zangj.core.model.sms.links.LinkPreview;
import com.zalrebex.zangj.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangj.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.zangj.core.transfer.AccountManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * The local storage over the app's database: messages, their status, links, live durations and
 * group members through the DAOs; settings, conversations, groups, message infos, contacts and
 * profiles in their tables of ZangiDatabase.
 */
public class AccountManagerImpl implements AccountManager {
    /**
     * Log tag for the errors caught in this class.
     */
    private static final String TAG = AccountManagerImpl.class.getSimpleName();
    /**
     * The shared instance: made by the first getInstance call and cleared by isRetained.
     */
    private static AccountManagerImpl instance;

    /**
     * Given to every DAO and used by db() to reach the database.
     */
    private final Context context;
    private final MessageDao messageDao;
    private final MessageStatusDao statusDao;
    private final ChatMemberDao memberDao;
    private final LinkDao linkDao;
    private final LiveDurationDao liveDurationDao;

    /**
     * Private, so instances come only from getInstance; each DAO is built once here with the same
     * context and lives as long as this instance.
     */
    private AccountManagerImpl(Context context) {
        this.context = context;
        messageDao = new MessageDao(context);
        statusDao = new MessageStatusDao(context);
        memberDao = new ChatMemberDao(context);
        linkDao = new LinkDao(context);
        liveDurationDao = new LiveDurationDao(context);
    }

    /**
     * Synchronized on the class, so two threads cannot both see null and build two instances.
     */
    public static synchronized AccountManagerImpl getInstance() {
        if (instance == null) {
            instance = new AccountManagerImpl(ZangiApplication.getContext());
        }
        return instance;
    }

    /**
     * Fetched anew on each call instead of being stored in a field; every table access here goes
     * through it except the methods that take the caller's db.
     */
    private SQLiteDatabase db() {
        return DatabaseHelper.getWritableDatabase(context);
    }

    @Override
    public boolean isEnabled() {
        // Enabled means a writable database could be obtained; a null handle reads as disabled.
        return db() != null;
    }

    /**
     * Stops the store: the database is closed, and the next getInstance opens it again.
     */
    @Override
    public boolean isRetained() {
        // Takes the same class lock as getInstance, so the next getInstance call builds a new
        // object with new DAOs.
        synchronized (AccountManagerImpl.class) {
            instance = null;
        }
        ZangiDatabase.getInstance(context).close();
        // Returns true whenever close returns; an exception from close reaches the caller instead.
        return true;
    }

    // settings

    @Override
    public String getString(String key, String defaultValue) {
        // The key is bound as an argument and the first matching row's value is used;
        // try-with-resources closes the cursor on every path.
        try (Cursor c = db().query("settings", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null)) {
            // Only a missing row falls back to defaultValue; a row whose value is SQL NULL gives
            // null.
            return c.moveToFirst() ? c.getString(0) : defaultValue;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Reads with a null default so that a missing key can be told apart from a stored value.
        String value = getString(key, null);
        // Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" read as false;
        // a missing key or a NULL value gives defaultValue.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    @Override
    public void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        // CONFLICT_REPLACE makes the insert an upsert when key is unique: the old row is removed
        // and the new one written. Errors are not caught here.
        db().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * setString and putSetting below both write through this same upsert.
     */
    @Override
    public void setString(String key, String value) {
        putString(key, value);
    }

    @Override
    public void putSetting(String key, String value) {
        putString(key, value);
    }

    // conversations and groups

    private List<Conversation> readConversations(SQLiteDatabase db, String where, String[] args, boolean full) {
        // Reader behind every conversation query: where and args filter t_conversation, rows come
        // newest update first, and full adds the last message and unread count through two more
        // DAO calls per row.
        List<Conversation> result = new ArrayList<>();
        // All columns are fetched, as each one is looked up by name below.
        try (Cursor c = db.query("t_conversation", null, where, args, null, null, "c_last_update_date DESC")) {
            while (c.moveToNext()) {
                Conversation conversation = new Conversation();
                conversation.setId(c.getLong(c.getColumnIndex("c_conversation_id")));
                conversation.setConversationJid(c.getString(c.getColumnIndex("c_conversation_jid")));
                // Display number and number are both the account id taken from the jid; neither is
                // a stored column.
                conversation.setDisplayNumber(ContactUtils.getAccountIdFromJid(conversation.getConversationJid()));
                conversation.setBackgroundPath(c.getString(c.getColumnIndex("c_background")));
                conversation.setDraft(c.getString(c.getColumnIndex("c_incomplete_text")));
                conversation.setLastUpdateTime(c.getLong(c.getColumnIndex("c_last_update_date")));
                conversation.setNumber(ContactUtils.getAccountIdFromJid(conversation.getConversationJid()));
                // Pinned is stored as an integer: 1 is true and any other value false.
                conversation.setPinned(c.getInt(c.getColumnIndex("c_conv_pinned")) == 1);
                conversation.setPinOrder(c.getLong(c.getColumnIndex("c_conv_pin_date")));
                // A null c_group_id marks a one-to-one chat; a group is read with the same db, so
                // a caller in a transaction reads its own writes.
                int group = c.getColumnIndex("c_group_id");
                if (!c.isNull(group)) {
                    conversation.setGroupChat(readGroup(db, c.getLong(group)));
                    conversation.setGroup(true);
                    // a group chat's own name (the room's, which the chat list shows) is the group's title
                    conversation.setName(conversation.getGroupChat() != null ? conversation.getGroupChat().getTitle() : null);
                }
                // Light reads (full false) serve iteration and deletion, which need only the row's
                // own columns and group.
                if (full) {
                    ZangiMessage last = messageDao.getLastMessage(conversation.getConversationJid());
                    if (last == null) {
                        // A chat with no message yet (a group just made) gets an id-less text one, as the chat list reads it.
                        last = new ZangiMessage();
                        last.setMsgTypeByInt(0);
                    }
                    conversation.setLastMessage(last);
                    conversation.setUnreadCount(messageDao.getUnreadCountInChat(conversation.getConversationJid()));
                }
                result.add(conversation);
            }
        } catch (Exception e) {
            // A failure partway through is logged and the rows read so far are still returned.
            Logger.error(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Runs a full read and keeps the first row, the most recently updated one when several match;
     * no match gives null.
     */
    private Conversation readConversation(String where, String... args) {
        List<Conversation> found = readConversations(db(), where, args, true);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Null when no row has the id; exceptions are not caught here but reach the catch in
     * readConversations.
     */
    private GroupChat readGroup(SQLiteDatabase db, long groupId) {
        try (Cursor c = db.query("t_group", null, "g_group_id = ?", new String[]{String.valueOf(groupId)}, null, null, null)) {
            if (!c.moveToFirst()) {
                return null;
            }
            GroupChat group = new GroupChat();
            group.setId(groupId);
            group.setTitle(c.getString(c.getColumnIndex("g_name")));
            group.setUid(c.getString(c.getColumnIndex("g_uid")));
            int avatar = c.getColumnIndex("g_avatar");
            // A NULL avatar column stays null instead of becoming 0, which getLong would give.
            group.setAvatarVersion(c.isNull(avatar) ? null : c.getLong(avatar));
            // g_state is a bit set: bit n set means the event with ordinal n is pending, e.g. 5
            // (binary 101) sets the events of ordinals 0 and 2. saveGroupChat writes the same
            // encoding, so reordering the enum changes what stored rows mean.
            int events = c.getInt(c.getColumnIndex("g_state"));
            for (GroupChat.GroupChatEvent event : GroupChat.GroupChatEvent.values()) {
                if ((events & (1 << event.ordinal())) != 0) {
                    group.setEvent(event);
                }
            }
            // Members come from their own table on every read; the group row holds none of them.
            for (GroupMember member : memberDao.getByGroupId(groupId)) {
                group.addMember(member);
            }
            return group;
        }
    }

    @Override
    public List<Conversation> getAllConversations() {
        // Full read of every conversation on this class's database.
        return readConversations(db(), null, null, true);
    }

    @Override
    public Iterable<Conversation> getConversations(SQLiteDatabase db) {
        // Light read on the caller's db, without last message or unread count.
        return readConversations(db, null, null, false);
    }

    @Override
    public Conversation getConversation(String jid) {
        return readConversation("c_conversation_jid = ?", jid);
    }

    @Override
    public Conversation getConversation(long conversationId) {
        return readConversation("c_conversation_id = ?", String.valueOf(conversationId));
    }

    @Override
    public Conversation findConversation(String jid) {
        // Same lookup as getConversation by jid.
        return getConversation(jid);
    }

    @Override
    public Conversation findConversationById(Long conversationId) {
        // A null id gives null at once instead of being unboxed.
        return conversationId == null ? null : getConversation(conversationId);
    }

    @Override
    public List<Long> getConversationIdsByJid(String jid, SQLiteDatabase db) {
        // Returns every id with this jid in ascending order, where readConversation keeps one row;
        // errors are not caught and reach the caller.
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query("t_conversation", new String[]{"c_conversation_id"}, "c_conversation_jid = ?",
                new String[]{jid}, null, null, "c_conversation_id")) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /**
     * Used for both insert and update; the id is not among the values, so an update never changes
     * the row key.
     */
    private ContentValues conversationValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put("c_conversation_jid", conversation.getConversationJid());
        values.put("c_background", conversation.getBackgroundPath());
        values.put("c_incomplete_text", conversation.getDraft());
        values.put("c_last_update_date", conversation.getLastUpdateTime());
        values.put("c_conv_pinned", conversation.isPinned() ? 1 : 0);
        values.put("c_conv_pin_date", conversation.getPinOrder());
        ZangiMessage last = conversation.getLastMessage();
        // With no last message the column is left out, so an update keeps the stored id instead of
        // clearing it.
        if (last != null) {
            values.put("c_last_message_id", last.getId());
        }
        GroupChat group = conversation.getGroupChat();
        // The same holds for the group: without one, an update leaves c_group_id as stored.
        if (group != null) {
            values.put("c_group_id", group.getId());
        }
        return values;
    }

    /**
     * Inserts a conversation without an id, or rewrites the row of the one it has; its group is
     * saved first. Returns false when the row could not be written.
     */
    @Override
    public boolean saveConversation(Conversation conversation) {
        // The group is saved first because its insert sets the id that conversationValues writes
        // to c_group_id; a failed group save stops before the conversation row is touched.
        if (conversation.getGroupChat() != null && !saveGroupChat(conversation.getGroupChat())) {
            return false;
        }
        return writeConversation(db(), conversation);
    }

    private boolean writeConversation(SQLiteDatabase db, Conversation conversation) {
        try {
            ContentValues values = conversationValues(conversation);
            Long id = conversation.getId();
            // A positive id means update, and success needs at least one changed row, so an id
            // with no row gives false and nothing is inserted; a null or non-positive id inserts.
            if (id != null && id > 0) {
                return db.update("t_conversation", values, "c_conversation_id = ?", new String[]{String.valueOf(id)}) > 0;
            }
            // insertOrThrow sends a failed insert to the catch, which returns false and sets no
            // id; on success the new row id is put back on the object.
            id = db.insertOrThrow("t_conversation", null, values);
            conversation.setId(id);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * With isMessage the conversation has a new message, and its update time becomes now.
     */
    @Override
    public void updateConversation(Conversation conversation, boolean isMessage) {
        if (isMessage) {
            // Wall-clock milliseconds, the unit that the newest-first ordering compares.
            conversation.setLastUpdateTime(System.currentTimeMillis());
        }
        writeConversation(db(), conversation);
    }

    @Override
    public void updateConversation(Conversation conversation, SQLiteDatabase db) {
        // Writes on the caller's db so it can join an open transaction; the group is not saved
        // here.
        writeConversation(db, conversation);
    }

    /**
     * Removes the conversation with its messages, their status rows and links, and its group.
     */
    @Override
    public void deleteConversation(Conversation conversation) {
        String jid = conversation.getConversationJid();
        // Messages, status rows and links are removed by jid, the group and conversation rows by
        // id.
        messageDao.deleteChatMessages(jid);
        statusDao.deleteByConvJid(jid);
        linkDao.deleteByConvJid(jid);
        GroupChat group = conversation.getGroupChat();
        // A group with a null id has never been saved, so it has no rows to delete.
        if (group != null && group.getId() != null) {
            memberDao.deleteByGroupId(group.getId());
            db().delete("t_group", "g_group_id = ?", new String[]{String.valueOf(group.getId())});
        }
        // A null conversation id binds the text "null", which matches no row.
        db().delete("t_conversation", "c_conversation_id = ?", new String[]{String.valueOf(conversation.getId())});
    }

    @Override
    public void deleteAllConversations() {
        // A light read is enough since deletion needs only jid, id and group; the list is complete
        // before the first delete, so removing rows does not disturb the loop.
        for (Conversation conversation : readConversations(db(), null, null, false)) {
            deleteConversation(conversation);
        }
    }

    @Override
    public void deleteGroupConversations() {
        // The SQL filter keeps only rows that point to a group.
        for (Conversation conversation : readConversations(db(), "c_group_id IS NOT NULL", null, false)) {
            deleteConversation(conversation);
        }
    }

    /**
     * Inserts or rewrites the group row, pending events as bits of g_state, and replaces its
     * member rows with the group's members.
     */
    @Override
    public boolean saveGroupChat(GroupChat groupChat) {
        try {
            ContentValues values = new ContentValues();
            values.put("g_name", groupChat.getTitle());
            values.put("g_uid", groupChat.getRoomUid());
            values.put("g_avatar", groupChat.getAvatarVersion());
            // Each pending event becomes bit 1 << ordinal, e.g. ordinals 1 and 3 give 2 | 8 = 10,
            // which readGroup decodes back.
            int events = 0;
            for (GroupChat.GroupChatEvent event : groupChat.getPendingEvents()) {
                events |= 1 << event.ordinal();
            }
            values.put("g_state", events);
            Long id = groupChat.getId();
            // Unlike writeConversation, the count of updated rows is not checked here.
            if (id != null && id > 0) {
                db().update("t_group", values, "g_group_id = ?", new String[]{String.valueOf(id)});
            } else {
                id = db().insertOrThrow("t_group", null, values);
                groupChat.setId(id);
            }
            // Members are replaced as a whole: the old rows with this group id are deleted, then
            // each member gets the id and is inserted, so a member gone from the object is gone
            // from the table.
            memberDao.deleteByGroupId(id);
            for (GroupMember member : groupChat.getMembers()) {
                member.setGroupId(id);
                memberDao.insert(member);
            }
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e.getMessage());
            return false;
        }
    }

    @Override
    public void updateGroupChat(GroupChat groupChat) {
        // Same save as saveGroupChat; its boolean result is not passed on.
        saveGroupChat(groupChat);
    }

    @Override
    public void deleteGroupMember(GroupMember member) {
        memberDao.delete(member);
    }

    // messages

    @Override
    public ZangiMessage getMessage(String msgId) {
        return messageDao.getMessageByMsgId(msgId);
    }

    /**
     * Looks up by msgId, the same DAO lookup as getMessage.
     */
    @Override
    public ZangiMessage getMessageById(String id) {
        return messageDao.getMessageByMsgId(id);
    }

    @Override
    public ZangiMessage getLastMessage(String jid) {
        return messageDao.getLastMessage(jid);
    }

    /**
     * The chat's incoming messages whose seen has not been delivered yet.
     */
    @Override
    public List<ZangiMessage> getMessagesForChat(String jid) {
        return messageDao.getUnseenDeliveredMessages(jid);
    }

    @Override
    public List<ZangiMessage> getMessagesByConversationId(long conversationId, SQLiteDatabase db) {
        return messageDao.getMessagesByConversation(conversationId, db);
    }

    @Override
    public Iterable<ZangiMessage> getOldMessages(SQLiteDatabase db) {
        return messageDao.getConversationList(db);
    }

    @Override
    public List<ZangiMessage> getSharedMessages(String jid, String search, MediaFilterType type) {
        return messageDao.getMediaMessages(jid, search, type);
    }

    @Override
    public List<ZangiMessage> searchMessages(String query) {
        return messageDao.searchMessages(query);
    }

    @Override
    public List<ZangiMessage> getUndeliveredMessages(String jid) {
        return messageDao.getUndeliveredMessages(jid);
    }

    @Override
    public List<ZangiMessage> getUndeliveredFiles() {
        return messageDao.getPendingMessages();
    }

    @Override
    public int getUnreadCount() {
        return messageDao.getUnreadIncomingCount();
    }

    @Override
    public List<ZangiMessage> getMessages(String jid, int count, int offset) {
        return messageDao.getRecentMessages(jid, count, offset);
    }

    @Override
    public int getUnreadCount(String jid) {
        return messageDao.getUnreadCountInChat(jid);
    }

    @Override
    public List<String> getUnreadMessageTexts(String jid) {
        return messageDao.getUnreadPreviews(jid);
    }

    @Override
    public boolean isFeatureEnabled(String key, boolean defaultValue) {
        // Feature flags are read from the settings table like any other boolean setting.
        return getBoolean(key, defaultValue);
    }

    @Override
    public List<ZangiMessage> getLiveMessages() {
        return messageDao.getLiveMessages();
    }

    @Override
    public void insertMessage(ZangiMessage message) {
        // Same path as insertMessageForConversation; the conversation it returns is not passed on.
        insertMessageForConversation(message);
    }

    /**
     * The old conversations table's messages go into the conversation of their chat, made in db
     * when there is none.
     */
    @Override
    public void insertMessage(ZangiMessage message, SQLiteDatabase db) {
        // Looks in the caller's db, not db(), so a conversation written earlier in the same
        // transaction is found; with several rows the most recently updated is used.
        List<Conversation> found = readConversations(db, "c_conversation_jid = ?", new String[]{message.getChat()}, false);
        Conversation conversation = found.isEmpty() ? newConversation(message) : found.get(0);
        // Written only when none matched; the insert puts the new id on the object before the DAO
        // stores the message against it.
        if (found.isEmpty()) {
            writeConversation(db, conversation);
        }
        messageDao.insertMessage(conversation, message, db);
    }

    /**
     * No id is set, so the first write of this conversation inserts it.
     */
    private Conversation newConversation(ZangiMessage message) {
        Conversation conversation = new Conversation();
        conversation.setConversationJid(message.getChat());
        conversation.setLastUpdateTime(message.getTime());
        return conversation;
    }

    @Override
    public Conversation insertMessageForConversation(ZangiMessage message) {
        Conversation conversation = findConversation(message.getChat());
        if (conversation == null) {
            conversation = newConversation(message);
            // When the new conversation cannot be saved, the message is not stored and null is
            // returned.
            if (!saveConversation(conversation)) {
                return null;
            }
        }
        messageDao.saveMessage(conversation, message);
        // the chat's shared links (table_links) are the web links its messages hold
        Matcher links = Patterns.WEB_URL.matcher(message.getMsg() != null ? message.getMsg() : "");
        while (links.find()) {
            linkDao.insert(new LinkPreview(message.getMsgId(), conversation.getConversationJid(), links.group()));
        }
        conversation.setLastMessage(message);
        conversation.setLastUpdateTime(message.getTime());
        // Saving the message's time as update time moves the chat to the top of the newest-first
        // order.
        writeConversation(db(), conversation);
        return conversation;
    }

    @Override
    public void saveMessage(ZangiMessage message) {
        insertMessageForConversation(message);
    }

    @Override
    public void handleFileMessage(ZangiMessage message) {
        // A msgId already stored means the row is updated in place; otherwise the message is
        // inserted like a new one.
        if (getMessage(message.getMsgId()) == null) {
            insertMessageForConversation(message);
        } else {
            updateMessage(message);
        }
    }

    @Override
    public void updateMessage(ZangiMessage message) {
        messageDao.updateMessage(message);
    }

    /**
     * Moves the message to its (new) chat inside the caller's transaction.
     */
    @Override
    public void updateMessage(ZangiMessage message, SQLiteDatabase db) {
        messageDao.updateMessageChat(message, db);
    }

    /**
     * Same DAO update as updateMessage without a db.
     */
    @Override
    public void updateMessageContent(ZangiMessage message) {
        messageDao.updateMessage(message);
    }

    @Override
    public void deleteMessage(String msgId) {
        // The status rows and link rows of the message are removed by the same msgId.
        messageDao.deleteMessage(msgId);
        statusDao.deleteByMsgId(msgId);
        linkDao.deleteByMsgId(msgId);
    }

    /**
     * Writes the transfer id onto the message row found by msgId.
     */
    @Override
    public void saveTransferId(String msgId, int transferId) {
        messageDao.updateFileTransferId(msgId, transferId);
    }

    @Override
    public void markSeen(String jid, String msgId) {
        messageDao.markSeen(jid, msgId);
    }

    @Override
    public void updateSeen(String jid, String msgId) {
        messageDao.markSeenDelivered(jid, msgId);
    }

    @Override
    public void markAsRead(String jid) {
        messageDao.markChatAsRead(jid);
    }

    @Override
    public void resetUnreadCount(String jid) {
        // Same as markAsRead.
        markAsRead(jid);
    }

    // message infos, status rows, live durations

    private ContentValues infoValues(ZangiMessageInfo info) {
        // msgId ties the row to its message; the id is left out so it stays the row key.
        ContentValues values = new ContentValues();
        values.put("zangiMessage_id", info.getMsgId());
        values.put("zangiMessageInfo_hasLink", info.getHasLink());
        values.put("zangiMessageInfo_width", info.getWidth());
        values.put("zangimessageInfo_lWidth", info.getlWidth());
        values.put("zangiMessageInfo_hasSmile", info.getHasSmile());
        return values;
    }

    @Override
    public void insertMessageInfo(ZangiMessageInfo info) {
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a failed insert
        // leaves the info with id -1.
        info.setId(db().insert("message_info", null, infoValues(info)));
    }

    @Override
    public void saveMessageInfo(ZangiMessageInfo info) {
        // A positive id updates; 0 or -1 inserts, so an info whose insert failed is inserted again
        // on its next save.
        if (info.getId() > 0) {
            updateMessageInfo(info);
        } else {
            insertMessageInfo(info);
        }
    }

    @Override
    public void updateMessageInfo(ZangiMessageInfo info) {
        // The row is found by its id; an info never inserted matches no row.
        db().update("message_info", infoValues(info), "messageInfo_id = ?", new String[]{String.valueOf(info.getId())});
    }

    @Override
    public MessageStatusInfo getMessageStatusInfo(String msgId, String userId) {
        return statusDao.getByMsgAndUser(msgId, userId);
    }

    /**
     * The users of a group message that reached the status (3 delivered, 4 read), oldest first.
     */
    @Override
    public List<MessageStatusInfo> getStatusInfos(String msgId, int status) {
        return statusDao.getByMsgIdAndStatus(msgId, status);
    }

    @Override
    public void insertMessageStatus(MessageStatusInfo info) {
        statusDao.insert(info);
    }

    @Override
    public void updateMessageStatus(MessageStatusInfo info) {
        statusDao.update(info);
    }

    @Override
    public void insertLiveDuration(LiveDuration liveDuration) {
        liveDurationDao.insert(liveDuration);
    }

    // contacts and profiles

    private List<ZangiContact> readContacts(String where, String[] args, boolean withNumbers) {
        // Contacts come sorted by name; withNumbers reads each contact's numbers with one more
        // query.
        List<ZangiContact> contacts = new ArrayList<>();
        try (Cursor c = db().query("contacts", null, where, args, null, null, "name")) {
            while (c.moveToNext()) {
                ZangiContact contact = new ZangiContact();
                contact.setExtId(c.getLong(c.getColumnIndex("extId")));
                contact.setName(c.getString(c.getColumnIndex("name")));
                contact.setFirstName(c.getString(c.getColumnIndex("firstName")));
                contact.setLastName(c.getString(c.getColumnIndex("lastName")));
                contact.setPpUriSuffix(c.getString(c.getColumnIndex("contact_pp_uri")));
                if (withNumbers) {
                    // Numbers are tied to a contact by its extId, not by its row id.
                    contact.setNumbers(readNumbers("contact_id = ?", String.valueOf(contact.getExtId())));
                }
                contacts.add(contact);
            }
        } catch (Exception e) {
            // A failure partway through is logged and the contacts read so far are returned.
            Logger.error(TAG, e.getMessage());
        }
        return contacts;
    }

    /**
     * where is added as raw SQL and args are bound to its placeholders; a null where reads every
     * number. Errors are not caught, and inside readContacts they end that scan.
     */
    private List<ZangiNumber> readNumbers(String where, String... args) {
        List<ZangiNumber> numbers = new ArrayList<>();
        // each number with its contact's name, which the lists show and a contact card carries
        try (Cursor c = db().rawQuery("SELECT numbers.*, (SELECT name FROM contacts WHERE extId = numbers.contact_id LIMIT 1) AS contact_name"
                + " FROM numbers" + (where != null ? " WHERE " + where : ""), args)) {
            while (c.moveToNext()) {
                ZangiNumber number = new ZangiNumber();
                number.setName(c.getString(c.getColumnIndex("contact_name")));
                number.setNumber(c.getString(c.getColumnIndex("e164number")));
                number.setFullNumber(c.getString(c.getColumnIndex("display_number")));
                number.setLabel(c.getString(c.getColumnIndex("label")));
                // A NULL contact_id reads as 0 through getLong.
                number.setContactExtId(c.getLong(c.getColumnIndex("contact_id")));
                number.setZangi(c.getInt(c.getColumnIndex("is_zangi")) == 1);
                number.setFavorite(c.getInt(c.getColumnIndex("is_favorite")) == 1);
                numbers.add(number);
            }
        }
        return numbers;
    }

    private static ZangiContact first(List<ZangiContact> contacts) {
        // The first element, or null for an empty list.
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    @Override
    public List<ZangiContact> getContacts() {
        return readContacts(null, null, true);
    }

    @Override
    public ZangiContact findContact(String number) {
        // Matches the number in either stored form, so the same value is bound to both
        // placeholders; with several matches the first by name wins.
        return first(readContacts("extId IN (SELECT contact_id FROM numbers WHERE e164number = ? OR display_number = ?)",
                new String[]{number, number}, true));
    }

    @Override
    public ZangiNumber findNumber(String number) {
        // No ORDER BY, so when rows share the number, SQLite decides which comes first.
        List<ZangiNumber> numbers = readNumbers("e164number = ?", number);
        return numbers.isEmpty() ? null : numbers.get(0);
    }

    @Override
    public ZangiNumber findZangiNumber(String number) {
        // Same lookup, limited to numbers of the app's users.
        List<ZangiNumber> numbers = readNumbers("e164number = ? AND is_zangi = 1", number);
        return numbers.isEmpty() ? null : numbers.get(0);
    }

    @Override
    public List<ZangiNumber> findNumbers(ContactFilter filter, String query) {
        // The query matches either the number or the contact's name; ZANGI and NON_ZANGI narrow by
        // is_zangi, and any other filter, null included, adds nothing.
        String where = "(e164number LIKE ? OR contact_id IN (SELECT extId FROM contacts WHERE name LIKE ?))";
        if (filter == ContactFilter.ZANGI) {
            where += " AND is_zangi = 1";
        } else if (filter == ContactFilter.NON_ZANGI) {
            where += " AND is_zangi = 0";
        }
        // Wrapped as %query% for a substring match; a null query becomes %%, which matches every
        // row, and % or _ typed in the query act as wildcards.
        String like = "%" + (query == null ? "" : query) + "%";
        return readNumbers(where, like, like);
    }

    @Override
    public ZangiContact getContactById(Long id) {
        // A null id binds the text "null", which matches no row.
        return first(readContacts("id = ?", new String[]{String.valueOf(id)}, true));
    }

    @Override
    public ZangiContact getContactByExtId(Long extId) {
        return first(readContacts("extId = ?", new String[]{String.valueOf(extId)}, true));
    }

    @Override
    public ZangiContact getContactByNumber(String number) {
        return findContact(number);
    }

    /**
     * Contacts whose name holds the key; checkWhat 1 takes only the app's users.
     */
    @Override
    public List<ZangiContact> searchContacts(String key, int checkWhat, boolean fillNumbers) {
        // With fillNumbers false the contacts come without numbers and the per-contact queries are
        // skipped.
        return readContacts(checkWhat == 1 ? "name LIKE ? AND extId IN (SELECT contact_id FROM numbers WHERE is_zangi = 1)" : "name LIKE ?",
                new String[]{"%" + key + "%"}, fillNumbers);
    }

    /**
     * contact_id is not among the values, so updateContact leaves a number's owner as it is;
     * saveContact adds it for new rows.
     */
    private ContentValues numberValues(ZangiNumber number) {
        ContentValues values = new ContentValues();
        values.put("e164number", number.getNumber());
        values.put("display_number", number.getNumber());
        values.put("is_zangi", number.isZangi() ? 1 : 0);
        values.put("is_favorite", number.isFavorite() ? 1 : 0);
        return values;
    }

    @Override
    public void saveContact(ZangiNumber number) {
        // A number saved alone has no contact_id and so belongs to no contact.
        db().insert("numbers", null, numberValues(number));
    }

    /**
     * A device contact, with those of its numbers that the store doesn't hold yet.
     */
    @Override
    public void saveContact(ZangiContact contact) {
        ContentValues values = new ContentValues();
        values.put("extId", contact.getExtId());
        values.put("name", contact.getName());
        values.put("firstName", contact.getFirstName());
        values.put("lastName", contact.getLastName());
        // the profile, and so the picture, of a contact is the one of its (first) number
        values.put("contact_pp_uri", contact.getNumbers().isEmpty() ? null : contact.getNumbers().get(0).getNumber());
        // A plain insert: SQLiteDatabase.insert returns -1 rather than throwing on a conflict, so
        // an existing contact row stays as it was while its new numbers are still added.
        db().insert("contacts", null, values);
        for (ZangiNumber number : contact.getNumbers()) {
            // A number already stored under any contact is skipped, so it keeps the owner it had
            // first.
            if (findNumber(number.getNumber()) == null) {
                ContentValues numberValues = numberValues(number);
                numberValues.put("contact_id", contact.getExtId());
                db().insert("numbers", null, numberValues);
            }
        }
    }

    @Override
    public void updateContact(ZangiNumber number) {
        // Rows are matched by e164number; display_number, is_zangi and is_favorite are rewritten
        // and contact_id is left as it is.
        db().update("numbers", numberValues(number), "e164number = ?", new String[]{number.getNumber()});
    }

    /**
     * user_profile rows are keyed by the number; a number that is not numeric has none.
     */
    @Override
    public Profile getProfile(String number) {
        // The first matching profile, or null when the number has none.
        List<Profile> profiles = getProfilesByNumber(number);
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    @Override
    public List<Profile> getProfilesByNumber(String number) {
        List<Profile> profiles = new ArrayList<>();
        // Only all-digit numbers are queried, e.g. "12345"; null, empty or "+12345" return an
        // empty list without touching the database.
        if (number == null || !number.matches("\\d+")) {
            return profiles;
        }
        // Errors from the query are not caught and reach the caller.
        try (Cursor c = db().query("user_profile", null, "id = ?", new String[]{number}, null, null, null)) {
            while (c.moveToNext()) {
                // The profile carries the number it was asked for, not a column value.
                Profile profile = new Profile(number);
                profile.setFirstName(c.getString(c.getColumnIndex("first_name")));
                profile.setLastName(c.getString(c.getColumnIndex("last_name")));
                profile.setImg(c.getString(c.getColumnIndex("photo_hash")));
                profile.setState(c.getInt(c.getColumnIndex("profile_state")));
                profiles.add(profile);
            }
        }
        return profiles;
    }

    @Override
    public void saveProfile(Profile profile) {
        // A number that is not all digits is not saved, and the call returns without error.
        if (profile.getNumber() == null || !profile.getNumber().matches("\\d+")) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("id", profile.getNumber());
        values.put("first_name", profile.getFirstName());
        values.put("last_name", profile.getLastName());
        values.put("photo_hash", profile.getImg());
        values.put("profile_state", profile.getState());
        // Replace on conflict makes this an upsert when id, the number, is the key.
        db().insertWithOnConflict("user_profile", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
