/*
 * Checks the home screen under Robolectric in two tests. The first builds HomeActivity, reads the
 * TabsPagerAdapter from the pager and checks the four fragments in order. The second starts the
 * engine and saves a group conversation with no message. It then builds HomeActivity and waits
 * until the chats RecyclerView shows a row.
 */
package com.zalrebex.zangj.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupChat;
import com.zalrebex.zangj.adapter.TabsPagerAdapter;
import com.zalrebex.zangj.screens.contacts.ContactsScreen;
import com.zalrebex.zangj.screens.recent.CallListScreen;
import com.zalrebex.zangj.screens.settings.more.settings.MoreSettingsFragment;
import com.zalrebex.zangj.screens.sms.ConversationScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** C1: the home screen shows its four tabs: chats, recents, contacts, more. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabsTest {

    @Test
    public void homeHasTheFourTabsInOrder() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The adapter is read from the ViewPager with id pager, so getFragment(i) returns the
        // fragment for the tab at position i.
        TabsPagerAdapter tabs = (TabsPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter();
        assertEquals(4, tabs.getCount());
        assertTrue(tabs.getFragment(0) instanceof ConversationScreen);
        assertTrue(tabs.getFragment(1) instanceof CallListScreen);
        assertTrue(tabs.getFragment(2) instanceof ContactsScreen);
        assertTrue(tabs.getFragment(3) instanceof MoreSettingsFragment);
    }

    @Test
    public void aGroupWithNoMessageYetIsListedInTheChats() throws Exception {
        // The engine is started with both calls before anything is stored, so saveConversation
        // below goes to the account service of a started engine.
        ZangiEngine.getInstance2().startEngine();
        ZangiEngine.getInstance2().startEngine2();
        GroupChat group = new GroupChat();
        group.setUid("gid-new-group");
        group.setTitle("New group");
        Conversation conversation = new Conversation();
        // The jid equals the group's uid, so the conversation and the GroupChat name the same
        // group; no message is attached, which is the case the test covers.
        conversation.setConversationJid("gid-new-group");
        conversation.setGroup(true);
        conversation.setGroupChat(group);
        // saveConversation returns a boolean, so a failed store stops the test here rather than
        // later as an empty list.
        assertTrue(ZangiEngine.getInstance2().getAccountService().saveConversation(conversation));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView chats = (RecyclerView) home.findViewById(R.id.tab_sms_recycler_view);
        // The chats are read on the app's thread pool, then shown on the main looper.
        for (long end = System.currentTimeMillis() + 5000; chats.getChildCount() == 0 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            // Each pass idles the main looper and then sleeps 20 ms. The loop ends at the first
            // child view or after 5000 ms, so a missing row fails the assertion after about five
            // seconds instead of blocking.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(chats.getChildCount() > 0);
    }
}
