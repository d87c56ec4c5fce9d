package com.zalrebex.zangj.core;

/** Kinds of instant (control) messages: group changes, typing, seen and online status. */
public enum InstMessageType {
    ZLChatGroup_CREATE,
    ZLChatGroup_INFO,
    ZLChatGroup_INVITE,
    ZLChatGroup_JOIN,
    ZLChatGroup_LEAVE,
    ZLChatGroup_KICK,
    ZLChatGroup_CHANGENAME,
    ZLChatGroup_CHANGE_GROUP_AVATAR,
    ZLMessage_COMPOSING,
    ZLMessage_PAUSED,
    ZLMessage_SEEN,
    ZLUser_ONLINESTATUS
}
