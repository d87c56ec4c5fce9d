package com.zalrebex.zangj.screens;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.zalrebex.zangj.AddContact;
import com.zalrebex.zangj.ContactsManager;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.TestEngine;
import com.zalrebex.zangj.core.media.MediaType;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.enums.ContactListType;
import com.zalrebex.zangj.model.NumberSelection;
import com.zalrebex.zangj.screens.P2PConnection.DataTransferFragment;
import com.zalrebex.zangj.screens.contacts.ContactsScreen;
import com.zalrebex.zangj.screens.contacts.MultiSelectContactsFragment;
import com.zalrebex.zangj.screens.recent.CallListScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, recents and P2P screens (jobs F1-F5, E7, I1) as their hosts open them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFlowTest {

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

    /** Taps the picker's row of the number (the contact store may hold others' numbers too). */
    private void check(ListView numbers, String number) {
        for (int i = 0; i < numbers.getAdapter().getCount(); i++) {
            if (number.equals(((NumberSelection) numbers.getAdapter().getItem(i)).getNumber().getNumber())) {
                numbers.performItemClick(numbers.getAdapter().getView(i, null, numbers), i, i);
                return;
            }
        }
        fail(number + " is not listed");
    }

    /** F1: a contact of the device is listed on the contacts screen. */
    @Test
    public void contactsScreenListsDeviceContacts() {
        ContactsFixtures.addDeviceContact("Ann Lee", "+37455123456");
        ZangiEngine.getInstance().getContactService().syncContacts();
        TestEngine.finishBackgroundWork();
        ListView contacts = list(open(ContactsScreen.class, new Intent()), android.R.id.list);
        assertEquals(1, contacts.getAdapter().getCount());
        assertEquals("Ann Lee", ((ZangiContact) contacts.getAdapter().getItem(0)).getName());
    }

    /** F3: a tapped contact's info shows its number. */
    @Test
    public void contactInfoShowsTheNumber() {
        ContactsFixtures.addDeviceContact("Ann Lee", "+37455123456");
        ZangiEngine.getInstance().getContactService().syncContacts();
        ZangiContact contact = ZangiEngine.getInstance().getContactService().getContacts().get(0);
        ContactsManager.Instance.setContact(contact);
        ContactInfoActivity info = Robolectric.buildActivity(ContactInfoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ContactsFixtures.showsText(info.getWindow().getDecorView(), "+37455123456"));
    }

    /** F2: the add-contact form saves a raw contact in the device's phone book. */
    @Test
    public void addContactSavesToThePhoneBook() {
        AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
        ((android.widget.EditText) add.findViewById(R.id.f_name_id)).setText("Bob");
        ((android.widget.EditText) add.findViewById(R.id.number)).setText("55123456");
        shadowOf(add).clickMenuItem(R.id.confirm_contact);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ContactsFixtures.deviceHasNumber("55123456"));
    }

    /** F4: numbers checked in the picker in BLOCK_CONTACTS mode end up blocked. */
    @Test
    public void blockFromContactsPicker() {
        ContactsFixtures.addDeviceContact("Ann Lee", "+37455123456");
        ZangiEngine.getInstance().getContactService().syncContacts();
        TestEngine.finishBackgroundWork();
        BaseFragmentActivity picker = open(MultiSelectContactsFragment.class,
                new Intent().putExtra(FeatureFlags.LOAD_ONLY_NOT_ZANGI_CONTACTS, ContactListType.BLOCK_CONTACTS));
        check(list(picker, R.id.listview), "37455123456");
        picker.findViewById(R.id.multi_select_functional_button).performClick();
        TestEngine.finishBackgroundWork();
        assertNotNull(ZangiEngine.getInstance().getBlockService().findBlocked("37455123456"));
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

    /** E7: a finished call stands in the recents list. */
    @Test
    public void recentsListShowsAFinishedCall() {
        ZangiEngine.getInstance2().getRecentService().clearRecents(); // other tests' calls share the sandbox's database
        AVSession call = AVSession.createSession(MediaType.AudioVideo, "37455123456", 0);
        call.sendCall(0);
        call.hangUp();
        AVSession.releaseSession(call);
        BaseFragmentActivity activity = open(CallListScreen.class, new Intent());
        android.support.v7.widget.RecyclerView recents = activity.findViewById(R.id.recycler_view_tab_recent);
        assertEquals(1, recents.getAdapter().getItemCount());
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
