package com.zalrebex.zangj.core.enums;

/** What a message search matches: the text, the contacts, or the date. */
public enum SearchType {
    MESSAGE,
    CONTACTS,
    DATE
}
