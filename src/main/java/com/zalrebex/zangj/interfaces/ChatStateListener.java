package com.zalrebex.zangj.interfaces;

import com.zalrebex.zangj.screens.sms.ConversationFragment;

/**
 * The chat's state that the raise-to-ear sensor asks before it acts.
 */
public interface ChatStateListener {
    boolean isBusy();

    ConversationFragment.RecordState getRecordState();
}
