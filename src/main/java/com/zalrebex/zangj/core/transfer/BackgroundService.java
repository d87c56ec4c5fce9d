package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.database.ConversationSizeDao;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupChat;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.model.sms.info.ConversationSize;

import java.util.List;

/**
 * Storage seen from background work: conversations and messages in bulk, the stored media sizes,
 * the files still to send, and the storage folders.
 */
public interface BackgroundService extends ServiceModule {
    String getString(String key, String defaultValue);

    List<Conversation> getConversations();

    List<String> getConversationJids();

    Conversation getConversationByUid(String uid);

    void saveConversation(Conversation conversation);

    void saveGroupChat(GroupChat groupChat);

    List<ZangiMessage> getAllMessages();

    List<ZangiMessage> getConversationMessages(String jid, int count, int offset);

    List<ZangiMessage> getPendingFileMessages();

    ConversationSize getConversationSize(String jid);

    ConversationSizeDao getConversationSizeDao();

    void updatePaths(String appDirectory);
}
