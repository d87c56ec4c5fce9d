package com.zalrebex.zangj.screens;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangj.AddContact;
import com.zalrebex.zangj.ContactsManager;
import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ServedTest;
import com.zalrebex.zangj.TestEngine;
import com.zalrebex.zangj.TestServer;
import com.zalrebex.zangj.adapter.TabsPagerAdapter;
import com.zalrebex.zangj.core.MessageEvent;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.media.MediaType;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.core.signal.CallFlowTest;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.PhoneContacts;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.enums.ContactListType;
import com.zalrebex.zangj.model.NumberSelection;
import com.zalrebex.zangj.screens.P2PConnection.DataTransferFragment;
import com.zalrebex.zangj.screens.contacts.MultiSelectContactsFragment;
import com.zalrebex.zangj.screens.recent.CallListScreen;
import com.zalrebex.zangj.screens.settings.more.settings.BlockListFragment;
import com.zalrebex.zangj.screens.sms.ChatJobsTest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, recents and P2P screens (jobs F1-F5, E7, I1) as their hosts open them, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in server in this JVM
public class ContactsFlowTest extends ServedTest {

    private HomeActivity home;

    private BaseFragmentActivity open(Class<? extends Fragment> fragment, Intent extras) {
        Intent intent = extras.setClass(RuntimeEnvironment.application, BaseFragmentActivity.class)
                .putExtra("com.zalrebex.zangj.FragmentName", fragment);
        BaseFragmentActivity activity = Robolectric.buildActivity(BaseFragmentActivity.class, intent).setup().get();
        TestEngine.finishBackgroundWork();
        return activity;
    }

    @Before
    public void emptyPhoneBook() {
        ContactsFixtures.useDeviceContacts();
    }

    private ListView list(BaseFragmentActivity activity, int id) {
        return activity.findViewById(id);
    }

    /** Taps the picker's row of the number, in digits (the contact store may hold others' numbers too). */
    private void check(ListView numbers, String number) {
        for (int i = 0; i < numbers.getAdapter().getCount(); i++) {
            if (number.equals(((NumberSelection) numbers.getAdapter().getItem(i)).getNumber().getNumber().replace("+", ""))) {
                numbers.performItemClick(numbers.getAdapter().getView(i, null, numbers), i, i);
                return;
            }
        }
        fail(number + " is not listed");
    }

    /**
     * Signed in, with Ann, who uses the app, in the phone book, Home starts; Bob, who doesn't use
     * the app, is added to the phone book while Home is open.
     */
    private void startHome() {
        CallFlowTest.signIn();
        TestServer.signUp("37455123456");
        ContactsFixtures.addDeviceContact("Ann Lee", "+37455123456");
        MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.CURRENT_TAB_POSITION", 0); // an earlier test's Home may have left its tab
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestEngine.finishBackgroundWork();
        ContactsFixtures.addDeviceContact("Bob Kay", "+37455999888");
    }

    /** The Contacts tab tapped: its list. */
    private ListView tapContactsTab() {
        HomeActivity.tabLayout.getTabAt(2).select();
        TestEngine.finishBackgroundWork();
        return (ListView) ((TabsPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getFragment(2).getView().findViewById(android.R.id.list);
    }

    private static int row(ListView contacts, String name) {
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
            if (name.equals(((ZangiContact) contacts.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** The contact's row tapped in the Contacts tab: the contact info, once it shows its actions. */
    private View contactInfo(String name) throws InterruptedException {
        startHome();
        return contactInfoOf(name);
    }

    private View contactInfoOf(String name) throws InterruptedException {
        ListView contacts = tapContactsTab();
        int row = row(contacts, name);
        contacts.performItemClick(contacts.getAdapter().getView(row, null, contacts), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        View info = home.getSupportFragmentManager().findFragmentById(R.id.drawer_layout).getView();
        ChatJobsTest.idleUntil(() -> ContactsFixtures.showsText(info, home.getString(R.string.shared_media_text)));
        return info;
    }

    /** F1: the phone book is synced as Home starts and as the Contacts tab is tapped, and listed there, the app's user marked. */
    @Test
    public void contactsTabListsThePhoneBookAndMarksTheAppUser() throws Exception {
        startHome();
        assertEquals("Ann Lee", ZangiEngine.getInstance().getContactStore().getContacts().get(0).getName()); // synced as Home started
        ListView contacts = tapContactsTab();
        TextView ann = contacts.getAdapter().getView(row(contacts, "Ann Lee"), null, contacts).findViewById(android.R.id.text1);
        TextView bob = contacts.getAdapter().getView(row(contacts, "Bob Kay"), null, contacts).findViewById(android.R.id.text1);
        assertNotNull(ann.getCompoundDrawables()[2]);
        assertNull(bob.getCompoundDrawables()[2]);
        View annRow = contacts.getChildAt(row(contacts, "Ann Lee") - contacts.getFirstVisiblePosition());
        ChatJobsTest.idleUntil(() -> !showsDefaultPicture(annRow));
        assertEquals(48, avatarWidth(annRow)); // her initials
    }

    /**
     * F3, E5: contact info's callback, and the Callback of its number's menu, reach the server, which
     * refuses them for want of credit: credit is offered for a callee with the app.
     */
    @Test
    public void contactInfoRequestsACallback() throws Exception {
        View info = contactInfo("Ann Lee");
        ContactsFixtures.tap(info, home.getString(R.string.call_back_from_message));
        TestEngine.finishBackgroundWork();
        assertEquals(home.getString(R.string.not_balance_callback),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        ContactsFixtures.tap(info, "+37455123456");
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (home.getString(R.string.call_back_from_message).equals(menu.getAdapter().getItem(i).toString())) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        TestEngine.finishBackgroundWork();
        assertEquals(home.getString(R.string.not_balance_callback),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    /** F3: contact info's add to favourites stores the contact's number as a favourite. */
    @Test
    public void contactInfoAddsToFavourites() throws Exception {
        ContactsFixtures.tap(contactInfo("Bob Kay"), home.getString(R.string.add_to_favorites));
        Long bob = ContactsManager.Instance.getContact().getExtId();
        assertTrue(ZangiEngine.getInstance().getContactStore().getContactByExtId(bob).getNumbers().get(0).isFavorite());
    }

    /** F3, D11: a group named in contact info is created with the contact, its chat opens, and the chat's info lists both members. */
    @Test
    public void contactInfoCreatesAGroupAndOpensItsChat() throws Exception {
        ContactsFixtures.tap(contactInfo("Ann Lee"), home.getString(R.string.create_group));
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ContactsFixtures.find(name.getWindow().getDecorView(), view -> view instanceof EditText)).setText("Friends");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ConversationActivity chat = ChatJobsTest.nextScreen(ConversationActivity.class);
        ((ConversationToolBar) ContactsFixtures.find(chat.getWindow().getDecorView(), view -> view instanceof ConversationToolBar)).getTitleLayout().performClick();
        ListView members = ChatJobsTest.nextScreen(GroupMembersActivity.class).findViewById(R.id.recycler_view);
        assertEquals(2, members.getCount() - members.getHeaderViewsCount());
    }

    /** F3, D12: contact info opens the contact's shared media, which lists a link that the contact sent. */
    @Test
    public void contactInfoOpensSharedMedia() throws Exception {
        View info = contactInfo("Ann Lee");
        // Ann's message, as the engine hands it to the messaging service
        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null, ("{\"msgId\":\"link-1\",\"from\":\"37455123456\","
                + "\"msg\":\"see https://example.org\",\"msgType\":\"TXT\",\"baseType\":\"SINGLE_CHAT\",\"time\":1000}").getBytes(StandardCharsets.UTF_8), null));
        TestEngine.finishBackgroundWork();
        ContactsFixtures.tap(info, home.getString(R.string.shared_media_text));
        SharedMediaFragmentActivity media = ChatJobsTest.nextScreen(SharedMediaFragmentActivity.class);
        ((ViewPager) media.findViewById(R.id.pager)).setCurrentItem(SharedMediaFragmentActivity.LINK_TYPE_POSITION);
        ChatJobsTest.idleUntil(() -> ((RecyclerView) media.findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0);
        assertEquals(1, ((RecyclerView) media.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    /** F4: a number picked from the block list's block contact is blocked on the server. */
    @Test
    public void blockListBlocksANumberOnTheServer() throws Exception {
        CallFlowTest.signIn();
        ContactsFixtures.addDeviceContact("Ann Lee", "+37455123456");
        ZangiEngine.getInstance().getContactService().syncContacts();
        TestEngine.finishBackgroundWork();
        shadowOf(open(BlockListFragment.class, new Intent())).clickMenuItem(R.string.block_contact);
        BaseFragmentActivity picker = ChatJobsTest.nextScreen(BaseFragmentActivity.class);
        TestEngine.finishBackgroundWork();
        check(list(picker, R.id.listview), "37455123456");
        picker.findViewById(R.id.multi_select_functional_button).performClick();
        TestEngine.finishBackgroundWork();
        assertTrue(ZangiHttpClient.getInstance().blockContactsList(Collections.<String>emptyList(), "list", false).getBody().contains("37455123456"));
    }

    /** F2: the add-contact form saves a raw contact in the device's phone book, not while the first name is empty. */
    @Test
    public void addContactSavesToThePhoneBook() {
        AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
        ((android.widget.EditText) add.findViewById(R.id.number)).setText("55123456");
        ((android.widget.EditText) add.findViewById(R.id.l_name_id)).setText("Kay");
        shadowOf(add).clickMenuItem(R.id.confirm_contact);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ContactsFixtures.deviceHasNumber("55123456"));
        assertFalse(add.isFinishing());

        ((android.widget.EditText) add.findViewById(R.id.f_name_id)).setText("Bob");
        ((android.widget.EditText) add.findViewById(R.id.l_name_id)).setText(""); // a first name is enough
        shadowOf(add).clickMenuItem(R.id.confirm_contact);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ContactsFixtures.deviceHasNumber("55123456"));
    }

    /** F5: a number checked in the favourites picker is stored as a favourite. */
    @Test
    public void chooseFavourites() {
        ContactsFixtures.addDeviceContact("Ann Lee", "+37455123456");
        ZangiEngine.getInstance().getContactService().syncContacts();
        TestEngine.finishBackgroundWork();
        BaseFragmentActivity picker = open(MultiSelectContactsFragment.class,
                new Intent().putExtra(FeatureFlags.LOAD_ONLY_NOT_ZANGI_CONTACTS, ContactListType.ADD_TO_FAVORITES_All));
        check(list(picker, R.id.listview), "37455123456");
        picker.findViewById(R.id.multi_select_functional_button).performClick();
        TestEngine.finishBackgroundWork();
        assertTrue(ZangiEngine.getInstance().getContactStore().findNumber("37455123456").isFavorite());
    }

    /** E7: a finished call stands in the recents list, under the phone-book contact's name and picture. */
    @Test
    public void recentsListShowsAFinishedCall() throws Exception {
        ZangiEngine.getInstance2().getRecentService().clearRecents(); // other tests' calls share the sandbox's database
        ContactsFixtures.addDeviceContact("Ann Lee", "+37455123456");
        AVSession call = AVSession.createSession(MediaType.AudioVideo, "37455123456", 0);
        call.sendCall(0);
        call.hangUp();
        AVSession.releaseSession(call);
        BaseFragmentActivity activity = open(CallListScreen.class, new Intent());
        android.support.v7.widget.RecyclerView recents = activity.findViewById(R.id.recycler_view_tab_recent);
        assertEquals(1, recents.getAdapter().getItemCount());
        View ann = recents.getChildAt(0);
        assertTrue(ContactsFixtures.showsText(ann, "Ann Lee"));
        assertEquals(18, ((TextView) ann.findViewById(android.R.id.text1)).getTextSize(), 0);
        ChatJobsTest.idleUntil(() -> !showsDefaultPicture(ann));
        assertEquals(48, avatarWidth(ann)); // her initials
    }

    /** The chat's title opens the info of the chat's contact, whichever phone-book contact has the stored chat's id. */
    @Test
    public void aChatsTitleOpensItsContactsInfo() {
        CallFlowTest.signIn();
        ConversationActivity chat = ChatJobsTest.openChat("37455123456");
        for (long id = chat.getChatFragment().getConversationId(); id > 0; id--) {
            ContactsFixtures.addDeviceContact("Other " + id, "+3749900" + id);
        }
        ContactsFixtures.addDeviceContact("Ann Lee", "+37455123456");
        chat.getConversationToolBar().getTitleLayout().performClick();
        ContactInfoActivity info = ChatJobsTest.nextScreen(ContactInfoActivity.class);
        assertTrue(ContactsFixtures.showsText(info.getWindow().getDecorView(), "Ann Lee"));
    }

    /**
     * E7, F3: a Recent row of a number that is not in the phone book shows the number and opens its contact info, which shows
     * the number and the profile it fetches; saved in the phone book, the row shows his name and the fetched picture.
     */
    @Test
    public void contactInfoOfARecentNumberFetchesItsProfile() throws Exception {
        TestServer.signIn("37455777666"); // the caller names the profile and gives it a picture on the caller's own phone
        assertTrue(ZangiHttpClient.getInstance().editProfile("Carl", "", "img1", false).isOk());
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        for (String file : new String[] {"avatar", "image"}) {
            TestServer.file("zangiprofile", "37455777666/" + file, picture.toByteArray());
        }
        startHome();
        ZangiEngine.getInstance2().getRecentService().clearRecents();
        AVSession call = AVSession.createSession(MediaType.AudioVideo, "37455777666", 0);
        call.sendCall(0);
        call.hangUp();
        AVSession.releaseSession(call);
        HomeActivity.tabLayout.getTabAt(1).select();
        TestEngine.finishBackgroundWork();
        RecyclerView recents = ((TabsPagerAdapter) ((ViewPager) home.findViewById(R.id.pager)).getAdapter()).getFragment(1).getView().findViewById(R.id.recycler_view_tab_recent);
        View carlRow = recents.findViewHolderForAdapterPosition(0).itemView;
        assertTrue(ContactsFixtures.showsText(carlRow, "37455777666"));
        assertTrue(showsDefaultPicture(carlRow)); // no avatar of his downloaded yet
        carlRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ChatJobsTest.idleUntil(() -> ZangiEngine.getInstance2().getAccountService().getProfile("37455777666") != null);
        assertEquals("Carl", ZangiEngine.getInstance2().getAccountService().getProfile("37455777666").getFirstName());
        View info = home.getSupportFragmentManager().findFragmentById(R.id.drawer_layout).getView();
        assertTrue(ContactsFixtures.showsText(info, "37455777666"));
        ChatJobsTest.idleUntil(() -> ContactsFixtures.showsText(info, "Carl") && avatarWidth(info) == 12);
        assertTrue(ContactsFixtures.showsText(info, "Carl"));
        assertEquals(12, avatarWidth(info)); // the fetched picture, drawn round

        ContactsFixtures.addDeviceContact("Carl Book", "+37455777666"); // saved in the phone book, he keeps his picture
        home.onBackPressed();
        assertEquals(12, avatarWidth(contactInfoOf("Carl Book"))); // the Contacts tab synced him
        ChatJobsTest.idleUntil(() -> ContactsFixtures.showsText(recents.getChildAt(0), "Carl Book") && avatarWidth(recents.getChildAt(0)) == 12);
        assertTrue(ContactsFixtures.showsText(recents.getChildAt(0), "Carl Book"));
        assertEquals(12, avatarWidth(recents.getChildAt(0)));
    }

    /** The view's first image (the avatar of contact info and of a row). */
    private static ImageView avatar(View view) {
        return (ImageView) ContactsFixtures.find(view, v -> v instanceof ImageView);
    }

    /** The width of the picture of the view's first image. */
    private static int avatarWidth(View view) {
        return ((BitmapDrawable) avatar(view).getDrawable()).getBitmap().getWidth();
    }

    private static boolean showsDefaultPicture(View row) {
        return shadowOf(avatar(row).getDrawable()).getCreatedFromResId() == R.drawable.chat_default_avatar;
    }

    /** F1, F3: a contact's phone-book photo is her picture in her Contacts row, her contact info and her chat's row in the Messages tab. */
    @Test
    public void aPhoneBookPhotoIsTheContactsPicture() throws Exception {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        PhoneContacts.createRawContact(RuntimeEnvironment.application, "Vera Book", "+374 99 400001", photo.toByteArray());
        startHome();
        ListView contacts = tapContactsTab();
        View veraContact = contacts.getChildAt(row(contacts, "Vera Book") - contacts.getFirstVisiblePosition());
        ChatJobsTest.idleUntil(() -> !showsDefaultPicture(veraContact));
        assertEquals(40, avatarWidth(veraContact)); // the photo, drawn round
        assertEquals(64, avatarWidth(contactInfoOf("Vera Book"))); // not the 48 px initials

        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null, ("{\"msgId\":\"vera-1\",\"from\":\"37499400001\","
                + "\"msg\":\"hi\",\"msgType\":\"TXT\",\"baseType\":\"SINGLE_CHAT\",\"time\":" + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8), null)); // the newest chat: the list's first row
        home.onBackPressed();
        HomeActivity.tabLayout.getTabAt(0).select();
        RecyclerView chats = home.findViewById(R.id.tab_sms_recycler_view);
        java.util.function.Supplier<View> veraRow = () -> ContactsFixtures.find(chats, row -> row.getParent() == chats && ContactsFixtures.showsText(row, "Vera Book"));
        ChatJobsTest.idleUntil(() -> veraRow.get() != null && avatarWidth(veraRow.get()) == 40);
        assertEquals(40, avatarWidth(veraRow.get())); // the photo, drawn round
    }

    /** I1: the data transfer screen starts the P2P service and, with no device around, lists none. */
    @Test
    public void dataTransferWithNoPeers() {
        BaseFragmentActivity activity = open(DataTransferFragment.class, new Intent());
        ListView peers = activity.findViewById(R.id.recyclerViewForSearch);
        assertEquals(0, peers.getAdapter().getCount());
        assertTrue(com.zalrebex.zangj.screens.P2PConnection.P2PConnectionManager2.getInstance().getPeers().isEmpty());
    }
}
