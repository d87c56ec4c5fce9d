package com.zalrebex.zangj.core.model.http;

/** A sticker package in the store. */
public class StickerListItem {

    private int stickerPackageId;
    private String name;
    private String price;
    private boolean free;
    private boolean purchased;

    public int getStickerPackageId() {
        return stickerPackageId;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public boolean getFree() {
        return free;
    }

    public boolean getPurchased() {
        return purchased;
    }
}
