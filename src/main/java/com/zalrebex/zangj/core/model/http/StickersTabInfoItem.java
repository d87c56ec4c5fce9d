package com.zalrebex.zangj.core.model.http;

/** A tab of the sticker store: the key that its packages are asked by, and its title. */
public class StickersTabInfoItem {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
