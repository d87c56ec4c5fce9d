package com.zalrebex.zangj.core.model.http;

import java.util.List;

/** The sticker store's tabs and banners. */
public class StickersServiceResultItem {

    private List<StickersTabInfoItem> tabInfo;
    private List<Integer> banners;

    public List<StickersTabInfoItem> getTabInfo() {
        return tabInfo;
    }

    public List<Integer> getBanners() {
        return banners;
    }
}
