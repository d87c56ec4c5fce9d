package com.zalrebex.zangj.core.enums;

/** Which contacts a list shows: all, only the app's users, or only the others. */
public enum ContactFilter {
    ALL,
    ZANGI,
    NON_ZANGI
}
