/*
 * Activity that shows shared items in three tabs (media, documents and links) over a ViewPager.
 * onCreate picks a layout by API level and finds the pager and toolbar container. It then sets up
 * the toolbar, which builds the tab list and hands it to SharedMediaPagerAdapter. The adapter
 * creates each page's fragment from the tab's stored position. It passes the MediaFilterType to
 * the media and document pages under MEDIA_TYPE_BUNDLE_KEY. A static sInstance points to the live
 * activity from onCreate until that instance is destroyed.
 */
package com.zalrebex.zangj.screens;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.enums.MediaFilterType;
import com.zalrebex.zangj.screens.sharedmedia.SharedLinksFragment;
import com.zalrebex.zangj.screens.sharedmedia.SharedMediaFragment;
import com.zalrebex.zangj.screens.sms.AppModeNotifierActivity;

import java.util.ArrayList;
import java.util.List;

public class SharedMediaFragmentActivity extends AppModeNotifierActivity {

    /**
     * Static handle set in onCreate and reset to null when the instance it holds is destroyed.
     */
    public static SharedMediaFragmentActivity sInstance;
    private final String TAG = SharedMediaFragmentActivity.class.getCanonicalName();
    /**
     * Argument key under which getItem stores the tab's MediaFilterType for SharedMediaFragment.
     */
    public static final String MEDIA_TYPE_BUNDLE_KEY = "MEDIA_TYPE_BUNDLE_KEY";
    ViewPager viewPager;
    TabLayout tabLayout;
    RelativeLayout toolBarLayout;
    SharedMediaExtendedBar sharedMediaToolBar;
    /**
     * Tab positions. They must match both the indices passed to addTab and the cases in
     * SharedMediaPagerAdapter.getItem.
     */
    public static final int MEDIA_TYPE_POSITION = 0;
    public static final int FILE_TYPE_POSITION = 1;
    public static final int LINK_TYPE_POSITION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        int version = Build.VERSION.SDK_INT;
        // API 21 and above gets its own layout file. The same view ids (pager, tool_bar_layout,
        // toolbar, tab_layout) are looked up from either layout.
        if (version >= 21){
            setContentView(R.layout.shared_media_activity_lollipop);
        } else{
            setContentView(R.layout.shared_media_activity);
        }
        // The pager has to be found before createSharedMediaToolBar runs, because setupTabs logs
        // and gives up when viewPager is null.
        viewPager = (ViewPager) findViewById(R.id.pager);
        toolBarLayout = (RelativeLayout) findViewById(R.id.tool_bar_layout);
        createSharedMediaToolBar();
        ScreenTracker.ScreenRegistry.register(this);
    }

    private void createSharedMediaToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // getSupportActionBar() returns the toolbar only after setSupportActionBar installs it, so
        // the calls below must follow this one.
        setSupportActionBar(toolbar);
        getSupportActionBar().setShowHideAnimationEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.shared_media_text);
        setupTabs(tabLayout, viewPager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow is handled as Back, but the return value still comes from the superclass.
        switch(item.getItemId()) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupTabs(TabLayout tabLayout, ViewPager viewPager) {
        // With no tab strip or pager, the screen stays without tabs, and only a log line records
        // it.
        if (tabLayout == null || viewPager == null) {
            Logger.b(TAG, "tabLayout || viewPager is NULL");
            return;
        }

        final List<SharedMediaTab> tabs = new ArrayList<>();
        String mediaTabTitle = this.getString(R.string.shared_media_tab_media);
        String filesTabTitle = this.getString(R.string.shared_media_tab_documents);
        String linkTabTitle = this.getString(R.string.shared_media_tab_links);
        // setupWithViewPager below fills the tab strip from the adapter, so the titles shown come
        // from getPageTitle. That method returns these same strings through the SharedMediaTab
        // list.
        tabLayout.addTab(tabLayout.newTab().setText(mediaTabTitle).setTag(MediaFilterType.MEDIA), 0);
        tabLayout.addTab(tabLayout.newTab().setText(filesTabTitle).setTag(MediaFilterType.FILE), 1);
        tabLayout.addTab(tabLayout.newTab().setText(linkTabTitle).setTag(MediaFilterType.LINK), 2);
        tabs.add(new SharedMediaTab(MediaFilterType.MEDIA, mediaTabTitle, MEDIA_TYPE_POSITION));
        tabs.add(new SharedMediaTab(MediaFilterType.FILE, filesTabTitle, FILE_TYPE_POSITION));
        tabs.add(new SharedMediaTab(MediaFilterType.LINK, linkTabTitle, LINK_TYPE_POSITION));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        SharedMediaPagerAdapter pagerAdapter = new SharedMediaPagerAdapter(getSupportFragmentManager(), tabs);
        viewPager.setAdapter(pagerAdapter);
        // One page is kept on each side of the current one. From the middle tab, all three pages
        // stay alive. From an end tab, the farthest page can be destroyed, and
        // FragmentStatePagerAdapter saves its state.
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the handle only if it still points to this instance. An older activity destroyed
        // after a newer one's onCreate therefore leaves the newer handle in place.
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * Serves pages from the tab list. getPageTitle and getItem use the page position as a list
     * index, which matches each tab's stored position because tabs are added in order 0, 1, 2.
     */
    class SharedMediaPagerAdapter extends FragmentStatePagerAdapter {

        List<SharedMediaTab> tabs;

        SharedMediaPagerAdapter(FragmentManager fm, List<SharedMediaTab> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getTitle();
        }

        @Override
        public Fragment getItem(int position) {
            BaseScreenFragment fragment = null;
            SharedMediaTab sharedMediaTab = tabs.get(position);
            MediaFilterType mediaFilterType = sharedMediaTab.getType();
            // Branches on the tab's stored position rather than the list index; a position outside
            // 0 to 2 returns null.
            switch (sharedMediaTab.getPosition()) {
                case MEDIA_TYPE_POSITION: {
                        fragment = new SharedMediaFragment();
                        Bundle b = new Bundle();
                        b.putSerializable(MEDIA_TYPE_BUNDLE_KEY, mediaFilterType);
                        fragment.setArguments(b);
                    }
                    break;
                case FILE_TYPE_POSITION: {
                        fragment = new SharedMediaFragment();
                        Bundle b = new Bundle();
                        b.putSerializable(MEDIA_TYPE_BUNDLE_KEY, mediaFilterType);
                        fragment.setArguments(b);
                    }
                    break;
                case LINK_TYPE_POSITION: {
                        // Link pages get no arguments, so SharedLinksFragment receives no
                        // MediaFilterType.
                        fragment = new SharedLinksFragment();
                    }
                    break;
                default:
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

    }

    /**
     * Plain holder for one tab's filter type, title and page position.
     */
    class SharedMediaTab {

        MediaFilterType type;
        String title;
        int position;

        SharedMediaTab(MediaFilterType type, String title, int position) {
            setType(type);
            setTitle(title);
            setPosition(position);
        }

        MediaFilterType getType() {
            return type;
        }

        void setType(MediaFilterType type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }


}
