package com.zalrebex.zangj.screens.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ServedTest;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.adapter.TabsPagerAdapter;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.signal.CallFlowTest;
import com.zalrebex.zangj.screens.ContactsFixtures;
import com.zalrebex.zangj.screens.ConversationActivity;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.stikers.StickersPagerAdapter.StickerPackagesFragment;
import com.zalrebex.zangj.screens.stikers.StickersTabActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The sticker store (H2) on the server stand-in's packs, and their stickers in the chat. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in server in this JVM
public class StickerJobsTest extends ServedTest {
    /** The store, opened from the More tab's sticker row. */
    private static StickersTabActivity openStore() {
        CallFlowTest.signIn();
        assertTrue(ZangiEngine2.getInstance().getRegistrationService().start());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        ((TabsPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getFragment(3).getView().findViewById(R.id.stickers_store).performClick();
        return Robolectric.buildActivity(StickersTabActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The store's shown page, once it lists its tab's packs. */
    private static ListView shownPage(StickersTabActivity store) throws InterruptedException {
        ListFragment[] page = new ListFragment[1];
        ChatJobsTest.idleUntil(() -> (page[0] = (ListFragment) store.getSupportFragmentManager().getFragments().stream()
                .filter(shown -> shown instanceof StickerPackagesFragment && shown.isAdded() && shown.getUserVisibleHint())
                .findFirst().orElse(null)) != null && page[0].getListAdapter() != null);
        return page[0].getListView();
    }

    private static String packName(ListView packs, int position) {
        return ((TextView) packs.getAdapter().getView(position, null, packs).findViewById(R.id.sticker_group_name)).getText().toString();
    }

    /**
     * The More tab's sticker row opens the store, whose first page lists its tab's packs; the paid
     * pack goes to the store, which answers unpaid, and the free one downloads; its sticker is
     * then sent from the chat's sticker panel, and its row shows it.
     */
    @Test
    public void aFreePackDownloadsAndItsStickerIsSentFromTheChat() throws Exception {
        StickersTabActivity store = openStore();
        ListView packs = shownPage(store);
        assertEquals(2, packs.getAdapter().getCount());
        assertEquals("Shapes", packName(packs, 0));

        packs.performItemClick(null, 1, 0);
        assertEquals(store.getString(R.string.iab_purchase_failed),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_layout_text)).getText().toString());
        packs.performItemClick(null, 0, 0);
        File pack = new File(ZangiEngine2.getInstance().getStickerService().getLocalPath("2001"));
        ChatJobsTest.idleUntil(() -> new File(pack, "4.png").isFile());
        assertTrue(new File(pack, "1.png").isFile());

        ConversationActivity chat = ChatJobsTest.openChat("37455000002");
        chat.findViewById(R.id.sticker_button).performClick();
        ListView stickers = (ListView) chat.findViewById(R.id.sticker_list);
        ((ViewGroup) stickers.getAdapter().getView(0, null, stickers).findViewById(R.id.sticker_frame_layout)).getChildAt(0).performClick();
        ZangiMessage sent = ZangiEngine2.getInstance().getAccountService().getLastMessage("37455000002");
        assertEquals(ZangiMessage.MessageType.STICKER, sent.getMsgType());
        assertEquals(new File(pack, "1.png").getPath(), sent.getMsgInfo());
        // its row shows the 48-pixel sticker
        assertEquals(48, ((BitmapDrawable) ChatJobsTest.lastRow(chat).getCompoundDrawables()[1]).getBitmap().getWidth());
    }

    /**
     * Another country chosen in the store's menu: its tabs take the place of the first country's,
     * and its page lists its own free pack, which downloads.
     */
    @Test
    public void aChosenCountrysPackIsListedAndDownloads() throws Exception {
        StickersTabActivity store = openStore();
        shownPage(store);
        SubMenu countries = ((Toolbar) store.findViewById(R.id.toolbar)).getMenu().getItem(0).getSubMenu();
        assertEquals("France", countries.getItem(0).getTitle().toString());
        countries.performIdentifierAction(countries.getItem(0).getItemId(), 0);
        View tabs = store.findViewById(R.id.tabhost);
        ChatJobsTest.idleUntil(() -> ContactsFixtures.showsText(tabs, "new"));
        ListView packs = shownPage(store);
        assertEquals(1, packs.getAdapter().getCount());
        assertEquals("Stars", packName(packs, 0));

        packs.performItemClick(null, 0, 0);
        File pack = new File(ZangiEngine2.getInstance().getStickerService().getLocalPath("2003"));
        ChatJobsTest.idleUntil(() -> new File(pack, "1.png").isFile());
        assertTrue(new File(pack, "1.png").isFile());
    }
}
