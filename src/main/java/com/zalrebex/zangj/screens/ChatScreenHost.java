package com.zalrebex.zangj.screens;

/**
 * An activity that holds a chat beside its own screen (the call screen's chat).
 */
public interface ChatScreenHost extends ChatFragmentActivity {

    void setOpenChat(boolean openChat);
}
