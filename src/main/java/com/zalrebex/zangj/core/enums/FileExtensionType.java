package com.zalrebex.zangj.core.enums;

/** The kind of a file, told from its extension. */
public enum FileExtensionType {
    AUDIO,
    OTHER
}
