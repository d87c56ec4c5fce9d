package com.zalrebex.zangj.core.enums;

/** Which shared messages of a conversation a list shows. */
public enum MediaFilterType {
    ALL,
    MEDIA,
    FILE,
    LINK
}
