/*
 * Describes one sticker package from the store: numeric id, name, price as text, free and
 * purchased flags, and the sticker file names. It exposes getters only; nothing in it sets the
 * fields.
 */
package com.zalrebex.zangj.core.model.http;

import java.util.List;

/** A sticker package in the store, with the file names of its stickers. */
public class StickerListItem {

    private int stickerPackageId;
    private String name;
    private String price;
    private boolean free;
    private boolean purchased;
    private List<String> stickers;

    public int getStickerPackageId() {
        return stickerPackageId;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Named getFree rather than isFree, which bean-style mappers still read as the property
     * "free".
     */
    public boolean getFree() {
        return free;
    }

    public boolean getPurchased() {
        return purchased;
    }

    public List<String> getStickers() {
        return stickers;
    }
}
