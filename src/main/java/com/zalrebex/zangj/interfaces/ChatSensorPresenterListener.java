package com.zalrebex.zangj.interfaces;

import com.zalrebex.zangj.screens.sms.ConversationFragment;

/**
 * What the chat does when the phone is raised to the ear and lowered again.
 */
public interface ChatSensorPresenterListener {
    void onRaiseNear();

    void onRaiseRecord(ConversationFragment.RecordTrigger trigger);

    void onRaiseFar();

    void onRaiseEnd();

    void onRecordFinished();
}
