package com.zalrebex.zangj.core.wrapper;

import com.zalrebex.zangj.core.MessageEvent;

/**
 * Registered with ZangiWrapper.setMsgCallBack; the engine calls it on its own thread for every chat
 * event.
 */
public interface MessageCallback {
    void onMessageEvent(MessageEvent event);
}
