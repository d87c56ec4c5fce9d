/*
 * A ServiceModule whose only own call maps a Conversation to its ChatSettings.
 */
package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.settings.ChatSettings;
import com.zalrebex.zangj.core.model.sms.Conversation;

/**
 * The settings of each conversation.
 */
public interface NetworkService extends ServiceModule {
    ChatSettings getChatSettings(Conversation conversation);
}
