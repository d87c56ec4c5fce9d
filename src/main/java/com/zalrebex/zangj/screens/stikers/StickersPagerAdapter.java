package com.zalrebex.zangj.screens.stikers;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.zalrebex.zangj.core.model.http.StickerListItem;
import com.zalrebex.zangj.core.model.http.StickersTabInfoItem;

import java.util.ArrayList;

/**
 * The sticker store's pages, one per tab, kept in step with the TabHost: a tab change moves the
 * pager and a swipe moves the tab. Each page lists sticker packs with StickersListAdapter.
 */
public class StickersPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
    private final Activity activity;
    private final TabHost tabHost;
    private final ViewPager viewPager;

    public StickersPagerAdapter(FragmentManager fm, ArrayList<StickersTabInfoItem> tabs, Activity activity, TabHost tabHost, ViewPager viewPager) {
        super(fm);
        this.activity = activity;
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        viewPager.setOnPageChangeListener(this);
    }

    /** Adds the tab; the pager shows its page, so the tab's own content is an empty view. */
    public void addTab(TabHost.TabSpec spec, Class<?> fragmentClass, Bundle args) {
        spec.setContent(tag -> new View(activity));
        tabHost.addTab(spec);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return new StickerPackagesFragment();
    }

    /** The store's first tab and the recent tab, as StickersTabActivity adds them. */
    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public void onTabChanged(String tabId) {
        viewPager.setCurrentItem(tabHost.getCurrentTab());
    }

    @Override
    public void onPageSelected(int position) {
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /** A page of sticker packs. */
    public static class StickerPackagesFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            setListAdapter(new StickersListAdapter(getActivity(), getActivity(), new ArrayList<StickerListItem>()));
        }
    }
}
