package com.zalrebex.zangj.types;

/**
 * The actions offered on a contact.
 */
public enum ContactActionType {
    FREE_CALL, FREE_VIDEO_CALL, MESSAGE, CALL_OUT, CALL_BACK, CHAT_BACKGROUND, ADD_TO_FAVORITE, INVITE, CREATE_GROUP
}
