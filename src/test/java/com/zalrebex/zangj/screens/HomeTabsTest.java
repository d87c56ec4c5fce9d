package com.zalrebex.zangj.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.adapter.TabsPagerAdapter;
import com.zalrebex.zangj.screens.contacts.ContactsScreen;
import com.zalrebex.zangj.screens.recent.CallListScreen;
import com.zalrebex.zangj.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.zangj.screens.sms.ConversationScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** C1: the home screen shows its four tabs: chats, recents, contacts, more. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    @Test
    public void homeHasTheFourTabsInOrder() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabsPagerAdapter tabs = (TabsPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter();
        assertEquals(4, tabs.getCount());
        assertTrue(tabs.getFragment(0) instanceof ConversationScreen);
        assertTrue(tabs.getFragment(1) instanceof CallListScreen);
        assertTrue(tabs.getFragment(2) instanceof ContactsScreen);
        assertTrue(tabs.getFragment(3) instanceof MoreSettingsFragment);
    }
}
