/*
 * Pager adapter for the four-page carousels that also keeps a TabHost and a ViewPager in step. It
 * listens to page changes to move the tab and to tab changes to move the pager. It records the
 * last selected position for the fragments' previous and next buttons. Every page is a new
 * WhyZangiPageFragment that receives its index under "SELECTION_TAB_INFO".
 */
package com.zalrebex.zangj.screens.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHost.OnTabChangeListener {
    private final ArrayList<TabInfo> tabInfos = new ArrayList<TabsPagerAdapter.TabInfo>();
    private final ViewPager viewPager;
    private final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private final TabHost tabHost;
    Context context;
    /**
     * Set by onPageSelected and starts at 0; read through getCurrentPosition.
     */
    private int currentPosition;


    static final class TabInfo {
        private final String tag;
        private final Class<?> fragmentClass;
        private final Bundle arguments;

        TabInfo(String tag, Class<?> fragmentClass, Bundle arguments) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.arguments = arguments;
        }
    }

    /**
     * TabHost needs content for each tab. This factory supplies a zero-sized view, so only the
     * indicators take space and the pager shows the pages.
     */
    static class EmptyTabContentFactory implements TabHost.TabContentFactory {
        private final Context context;

        public EmptyTabContentFactory(Context context) {
            this.context = context;
        }

        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    public TabsPagerAdapter(FragmentManager fm, Context context, TabHost tabHost, ViewPager viewPager) {
        super(fm);
        this.context = context;
        this.tabHost = tabHost;
        this.viewPager = viewPager;
        // Registers itself on both widgets. A caller that installs its own tab listener afterwards
        // replaces this one and must forward to onTabChanged.
        tabHost.setOnTabChangedListener(this);
        viewPager.setOnPageChangeListener(this);
        // With 4 pages, a limit of 4 keeps every page created while swiping.
        viewPager.setOffscreenPageLimit(4);
    }

    /**
     * Tabs are added in call order, so the n-th tab added matches page n.
     */
    public void addTab(TabHost.TabSpec tabSpec, Class<?> clz, Bundle args) {
        tabSpec.setContent(new EmptyTabContentFactory(context));
        String tag = tabSpec.getTag();

        TabInfo tabInfo = new TabInfo(tag, clz, args);
        tabInfos.add(tabInfo);
        tabHost.addTab(tabSpec);

        Fragment instantiate = Fragment.instantiate(context, tabInfo.fragmentClass.getName(), tabInfo.arguments);
        fragments.add(instantiate);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = new WhyZangiPageFragment();
        Bundle args = new Bundle();
        args.putInt("SELECTION_TAB_INFO", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    /**
     * For example, position 0 gives "Section 1".
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return "Section " + (position + 1);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Focus inside the tab strip is blocked while the tab switches, so the change does not pull
     * focus onto an indicator; the old setting is restored afterwards. This runs for pager swipes
     * and for the fragments' buttons alike.
     */
    public void onPageSelected(int position) {
        TabWidget widget = tabHost.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        tabHost.setCurrentTab(position);
        widget.setDescendantFocusability(oldFocusability);
        currentPosition = position;
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Reads the index from the tab host rather than parsing tabId, so tags do not need to be
     * numbers here.
     */
    public void onTabChanged(String tabId) {
        int position = tabHost.getCurrentTab();
        viewPager.setCurrentItem(position);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }
}
