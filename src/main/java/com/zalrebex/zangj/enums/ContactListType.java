package com.zalrebex.zangj.enums;

/**
 * What a multi-select contact list is opened for; travels in an intent's extras.
 */
public enum ContactListType {
    BLOCK_CONTACTS, ADD_TO_FAVORITES_All, ADD_TO_FAVORITES_ZANGI, CONVERSTAION_CONTACTS, INVITE_FRIENDS, INVITE_FRIENDS_FOR_GET_GIFT
}
