/*
 * Reads, sets and clears a conversation's MuteState. It does not extend ServiceModule and declares
 * its own boolean start and stop.
 */
package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.settings.ChatSettings.MuteState;
import com.zalrebex.zangj.core.model.sms.Conversation;

/**
 * Muting of conversations.
 */
public interface MuteManager {
    boolean start();

    boolean stop();

    MuteState getMuteState(Conversation conversation);

    void mute(Conversation conversation, MuteState muteState);

    void unmute(Conversation conversation);
}
