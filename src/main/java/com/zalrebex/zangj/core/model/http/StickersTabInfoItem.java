package com.zalrebex.zangj.core.model.http;

/** A tab of the sticker store. */
public class StickersTabInfoItem {

    private String value;

    public String getValue() {
        return value;
    }
}
