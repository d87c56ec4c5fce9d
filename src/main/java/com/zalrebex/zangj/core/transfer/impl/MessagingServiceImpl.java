package com.zalrebex.zangj.core.transfer.impl;

import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.transfer.AccountManager;

import java.util.Map;

/**
 * The engine's chat service: the chat transport core.manager.impl.MessagingService does the work,
 * started once the account is registered (start()) and stopped with the engine.
 */
public class MessagingServiceImpl implements com.zalrebex.zangj.core.transfer.MessagingService {
    private static final MessagingServiceImpl INSTANCE = new MessagingServiceImpl();

    public static MessagingServiceImpl getInstance() {
        return INSTANCE;
    }

    private MessagingService transport() {
        return MessagingService.getInstance();
    }

    private AccountManager storage() {
        return ZangiEngine2.getInstance().getAccountService();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isRetained() {
        return transport().stop();
    }

    @Override
    public boolean start() {
        return transport().start2();
    }

    @Override
    public boolean isRegistered() {
        return ZangiEngine2.getInstance().getConfigurationService().getBoolean("isRegistred", false);
    }

    @Override
    public String getRegisteredNumber() {
        return ZangiEngine2.getInstance().getConfigurationService().getString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", null);
    }

    /**
     * Back in the foreground, the messages and seen states still to deliver are sent again at once.
     */
    @Override
    public void setBackgroundMode(boolean backgroundMode) {
        if (!backgroundMode) {
            transport().resumeMessaging();
        }
    }

    /**
     * The transport's "in foreground" flag is read as "the open chat is paused": while it is set,
     * messages of the open chat notify and are not marked seen.
     */
    @Override
    public void setChatPaused(boolean paused) {
        transport().setInForeground(paused);
    }

    @Override
    public void notifyContactJoined(String number, String name) {
        transport().addSystemMessage(number, name);
    }

    @Override
    public void setCurrentConversation(Conversation conversation) {
        transport().setCurrentConversation(conversation);
    }

    @Override
    public Conversation prepareConversation(String jid) {
        return storage().getConversation(jid);
    }

    @Override
    public Conversation getGroupConversation(String jid) {
        return storage().findConversation(jid);
    }

    @Override
    public ZangiMessage getLastMessage(String jid) {
        return storage().getLastMessage(jid);
    }

    @Override
    public int getUnreadMessageCount() {
        return storage().getUnreadCount();
    }

    @Override
    public void markConversationAsRead(String jid, boolean onlyForeground, boolean lastOnly) {
        storage().markAsRead(jid);
        transport().markConversationSeen(jid, onlyForeground, lastOnly);
    }

    @Override
    public ZangiMessage sendMessage(String jid, String text, boolean isGroup, Map<String, Integer> smilesLink, ZangiMessage replyTo) {
        return transport().createTextReply(jid, text, isGroup, smilesLink, replyTo);
    }

    @Override
    public ZangiMessage sendTextMessage(String jid, String text, boolean isGroup, Map<String, Integer> smilesLink, ZangiMessage replyTo) {
        return sendMessage(jid, text, isGroup, smilesLink, replyTo);
    }

    /**
     * A sticker: its info names the sticker.
     */
    @Override
    public ZangiMessage sendInfoMessage(String jid, String text, boolean isGroup) {
        return transport().createStickerMessage(jid, text, isGroup);
    }

    @Override
    public ZangiMessage sendLocationMessage(String jid, String location, boolean isGroup, String text) {
        return transport().createInfoMessage(jid, location, isGroup, text);
    }

    /**
     * The forwarded card carries its file (type 4, as a voice message), so it goes as an audio file.
     */
    @Override
    public void sendContactMessage(ZangiMessage message) {
        transport().sendAudioFile(message);
    }

    @Override
    public void sendMediaMessage(ZangiMessage message) {
        transport().sendFile(message);
    }

    @Override
    public void sendFileMessage(ZangiMessage message) {
        transport().sendFileMessage(message);
    }

    @Override
    public ZangiMessage resendMessage(String jid, ZangiMessage message, Map<String, Integer> smilesLink, ZangiMessage replyTo, boolean isGroup) {
        return transport().createShareMessage(jid, message, null, null, isGroup);
    }

    @Override
    public void resendIncomingFile(ZangiMessage message) {
        transport().downloadFile(message);
    }

    @Override
    public void resendOutgoingFile(ZangiMessage message) {
        transport().uploadFile(message);
    }

    @Override
    public void publishStatus() {
        transport().sendOnlineStatus();
    }
}
