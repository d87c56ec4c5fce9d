package com.zalrebex.zangj.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.zalrebex.zangj.screens.contacts.ContactsScreen;
import com.zalrebex.zangj.screens.recent.CallListScreen;
import com.zalrebex.zangj.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.zangj.screens.sms.ConversationScreen;

/**
 * The home screen's tabs: 0 chats, 1 recent calls, 2 contacts, 3 more.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {
    private final Fragment[] fragments;

    public TabsPagerAdapter(FragmentManager fragmentManager, int tabCount) {
        super(fragmentManager);
        fragments = new Fragment[tabCount];
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new ConversationScreen();
            case 1:
                return new CallListScreen();
            case 2:
                return new ContactsScreen();
            default:
                return new MoreSettingsFragment();
        }
    }

    /**
     * Also keeps the tab's fragment, whether made by getItem or restored by the fragment manager.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        fragments[position] = (Fragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    /**
     * The tab's fragment once the pager has made it, else null.
     */
    public Fragment getFragment(int position) {
        return fragments[position];
    }
}
