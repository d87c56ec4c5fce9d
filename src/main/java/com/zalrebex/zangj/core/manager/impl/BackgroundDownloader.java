/*
 * An eagerly created singleton that serves BackgroundService by forwarding to the engine's
 * AccountManager, fetched anew through storage() on each call. Bulk views are built by iterating
 * getConversations: the list of jids, the lookup by uid, and all messages as each conversation's
 * messages joined in turn. Conversation sizes come from a ConversationSizeDao that is created on
 * first use with the application context. updatePaths creates the new directory and then has
 * FileUtils prepare storage.
 */
package com.zalrebex.zangj.core.manager.impl;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.database.ConversationSizeDao;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupChat;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.model.sms.info.ConversationSize;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.core.transfer.BackgroundService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The local storage as background work sees it, over the engine's AccountManager: conversations
 * and messages in bulk, the media sizes per conversation and the files still to transfer.
 */
public class BackgroundDownloader implements BackgroundService {
    private static final BackgroundDownloader INSTANCE = new BackgroundDownloader();
    private ConversationSizeDao conversationSizeDao;

    public static BackgroundDownloader getInstance() {
        return INSTANCE;
    }

    /**
     * Not cached, so each call uses whatever account service the engine returns at that moment.
     */
    private AccountManager storage() {
        return ZangiEngine2.getInstance().getAccountService();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isRetained() {
        return true;
    }

    @Override
    public String getString(String key, String defaultValue) {
        return storage().getString(key, defaultValue);
    }

    @Override
    public List<Conversation> getConversations() {
        return storage().getAllConversations();
    }

    @Override
    public List<String> getConversationJids() {
        List<String> jids = new ArrayList<>();
        // The order follows getAllConversations; each call loads every conversation again.
        for (Conversation conversation : getConversations()) {
            jids.add(conversation.getJid());
        }
        return jids;
    }

    /**
     * Null when no conversation has the uid.
     */
    @Override
    public Conversation getConversationByUid(String uid) {
        // A linear scan on each call that returns the first match; a null uid returns null without
        // matching a conversation whose uid is null.
        for (Conversation conversation : getConversations()) {
            if (uid != null && uid.equals(conversation.getUid())) {
                return conversation;
            }
        }
        return null;
    }

    @Override
    public void saveConversation(Conversation conversation) {
        storage().saveConversation(conversation);
    }

    @Override
    public void saveGroupChat(GroupChat groupChat) {
        storage().saveGroupChat(groupChat);
    }

    @Override
    public List<ZangiMessage> getAllMessages() {
        List<ZangiMessage> messages = new ArrayList<>();
        for (String jid : getConversationJids()) {
            // With count Integer.MAX_VALUE and offset 0 each conversation gives all its messages,
            // and all of them are held in memory at once, grouped by conversation.
            messages.addAll(storage().getMessages(jid, Integer.MAX_VALUE, 0));
        }
        return messages;
    }

    /**
     * A page of the conversation: at most count messages, skipping the offset newest.
     */
    @Override
    public List<ZangiMessage> getConversationMessages(String jid, int count, int offset) {
        return storage().getMessages(jid, count, offset);
    }

    @Override
    public List<ZangiMessage> getPendingFileMessages() {
        return storage().getUndeliveredFiles();
    }

    @Override
    public ConversationSize getConversationSize(String jid) {
        return getConversationSizeDao().findByJid(jid);
    }

    @Override
    public synchronized ConversationSizeDao getConversationSizeDao() {
        // synchronized, so threads racing the first call still create a single DAO.
        if (conversationSizeDao == null) {
            conversationSizeDao = new ConversationSizeDao(ZangiApplication.getContext());
        }
        return conversationSizeDao;
    }

    /**
     * The app's folders are made again under the (new) app directory.
     */
    @Override
    public void updatePaths(String appDirectory) {
        // mkdirs returns false when the directory already exists, and that result is ignored.
        new File(appDirectory).mkdirs();
        FileUtils.prepareStorage();
    }
}
