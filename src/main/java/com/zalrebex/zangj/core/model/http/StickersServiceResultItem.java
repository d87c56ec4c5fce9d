package com.zalrebex.zangj.core.model.http;

import java.util.List;

/** The sticker store's tabs and banners, and the packages of the tab asked for. */
public class StickersServiceResultItem {

    private List<StickersTabInfoItem> tabInfo;
    private List<Integer> banners;
    private List<StickerListItem> packages;

    public List<StickersTabInfoItem> getTabInfo() {
        return tabInfo;
    }

    public List<Integer> getBanners() {
        return banners;
    }

    public List<StickerListItem> getPackages() {
        return packages;
    }
}
