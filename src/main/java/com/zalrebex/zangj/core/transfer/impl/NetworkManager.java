package com.zalrebex.zangj.core.transfer.impl;

import com.zalrebex.zangj.core.manager.impl.SettingsManager;
import com.zalrebex.zangj.core.model.settings.ChatSettings;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.transfer.NetworkService;

/**
 * The settings of each conversation, as SettingsManager stores them.
 */
public class NetworkManager implements NetworkService {
    private static final NetworkManager INSTANCE = new NetworkManager();

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isRetained() {
        return true;
    }

    /**
     * Null for no conversation (an incoming message whose conversation could not be stored).
     */
    @Override
    public ChatSettings getChatSettings(Conversation conversation) {
        return conversation == null ? null : SettingsManager.getInstance().getChatSettings(conversation);
    }
}
