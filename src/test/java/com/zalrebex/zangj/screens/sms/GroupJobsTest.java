/*
 * Robolectric tests of a group's actions on its info screen: rename, add a member, remove a
 * member, set a picture, and leave with or without the chat's history. Setup signs in and saves
 * two app-using contacts and a group of the user and Ann. It then opens that group's chat and a
 * Messages tab hosted in a bare activity. Each test opens the info screen by clicking the chat's
 * title and drives dialogs and rows through view clicks and touch events. It then checks the
 * store, the chat and the tab. Uploads wait in a paused executor that ChatJobsTest.transferUntil
 * is handed, together with the condition a test waits on.
 */
package com.zalrebex.zangj.screens.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ServedTest;
import com.zalrebex.zangj.TestServer;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.core.model.sms.GroupChat;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.core.transfer.AccountManager;
import com.zalrebex.zangj.screens.ContactsFixtures;
import com.zalrebex.zangj.screens.ConversationActivity;
import com.zalrebex.zangj.screens.GroupMembersActivity;
import com.zalrebex.zangj.screens.sms.gallery.ZangiFileGalleryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * D11: a group's actions on its info screen, opened from the chat's title as a user taps it, on
 * the engine stand-in: each reaches the store, its notice to the group is acknowledged by the
 * engine, and the chat and the Messages tab follow.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in server in this JVM
public class GroupJobsTest extends ServedTest {
    /**
     * Bare numbers of the user and the two contacts; the phone book gets them with a leading "+",
     * the store without.
     */
    private static final String ME = "37455000001";
    private static final String ANN = "37455000002";
    private static final String CID = "37455000003";
    private static final String GROUP = "gid-friends";
    /** Where the screens' AsyncTasks (the uploads) wait until the test runs them. */
    private final PausedExecutorService background = new PausedExecutorService();
    /**
     * The group's chat opened in setup; each test reads its title, subtitle and messages.
     */
    private ConversationActivity chat;
    /**
     * The list inside a home activity hosting ConversationScreen, where group changes must also
     * appear.
     */
    private View messagesTab;

    /** Signed in, with Ann and Cid, who use the app, in the phone book and the app's contacts; the group "Friends" of the user and Ann, its chat open and the Messages tab shown. */
    @Before
    public void openTheGroupsChat() throws Exception {
        // Signing in with the paused executor makes the screens' uploads queue there instead of
        // running at once.
        ChatJobsTest.signIn(ME, background);
        ContactsFixtures.useDeviceContacts();
        // Each pair is {number, name}: added to the phone book and the app's contacts, then the
        // stored number is marked as an app user and written back through updateContact.
        for (String[] contact : new String[][] {{ANN, "Ann"}, {CID, "Cid"}}) {
            ContactsFixtures.addDeviceContact(contact[1], "+" + contact[0]);
            ChatJobsTest.saveContact(contact[0], contact[1]);
            ZangiNumber number = store().findNumber(contact[0]);
            number.setZangi(true);
            store().updateContact(number);
        }
        // The group holds only the user and Ann, so Cid can be added later.
        ChatJobsTest.savedGroup(ME, ANN);
        chat = ChatJobsTest.openChat(GROUP);
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs the transaction at once, so the tab's views exist for the findViewById on
        // the next line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ConversationScreen()).commitNow();
        messagesTab = home.findViewById(R.id.tab_sms_recycler_view);
        // Tests start only once the tab lists the group, so later text checks don't race its first
        // load.
        ChatJobsTest.transferUntil(background, () -> ContactsFixtures.showsText(messagesTab, "Friends"));
    }

    @After
    public void leaveNoChats() {
        store().deleteAllConversations(); // the store outlives a test in the sandbox
    }

    private static AccountManager store() {
        // Every helper and test reads the engine's single account service; state written by one
        // step is seen by the next.
        return ZangiEngine2.getInstance().getAccountService();
    }

    private static GroupChat storedGroup() {
        // Read afresh on each call. It only works while the conversation exists, which is why the
        // deletion test checks getConversation directly.
        return store().getConversation(GROUP).getGroupChat();
    }

    private static List<String> members(GroupChat group) {
        // Jids in the group's stored order; the tests compare against List.of, so order counts,
        // e.g. [ME, ANN] plus Cid gives [ME, ANN, CID].
        List<String> jids = new ArrayList<>();
        for (GroupMember member : group.getMembers()) {
            jids.add(member.getMemberJid());
        }
        return jids;
    }

    /** The group's info, as a tap on the chat's title opens it. */
    private GroupMembersActivity openInfo() {
        chat.getConversationToolBar().getTitleLayout().performClick();
        // The info screen the title's click started, built and returned by the shared helper.
        return ChatJobsTest.nextScreen(GroupMembersActivity.class);
    }

    private static void tap(Activity screen, int label) {
        // Finds the control whose text is the given string resource, searching the whole window,
        // and clicks it.
        ContactsFixtures.control(screen.getWindow().getDecorView(), screen.getString(label)).performClick();
    }

    /** The latest dialog's item that reads text, tapped. */
    private static void choose(String text) {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Items are matched by their toString, so the text must equal the adapter item exactly.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (text.equals(items.getAdapter().getItem(i).toString())) {
                // Position and id are both i, as passed to the dialog's item listener.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        // A missing option fails the test with its text rather than doing nothing.
        throw new AssertionError(text + " is not offered");
    }

    /** The group's notice of the last action, acknowledged by the engine, shown in the chat and in the Messages tab. */
    private void noticeShown(String text) throws InterruptedException {
        View messages = chat.findViewById(R.id.recycler_view);
        // Waits until the last message's status is 2 and the text shows in both lists; the
        // assertions below repeat each part, so a timeout names what failed.
        ChatJobsTest.transferUntil(background, () -> store().getLastMessage(GROUP).getMsgStatus() == 2
                && ContactsFixtures.showsText(messages, text) && ContactsFixtures.showsText(messagesTab, text));
        assertEquals(2, store().getLastMessage(GROUP).getMsgStatus());
        assertTrue(ContactsFixtures.showsText(messages, text));
        assertTrue(ContactsFixtures.showsText(messagesTab, text));
    }

    @Test
    public void theGroupIsRenamed() throws Exception {
        GroupMembersActivity info = openInfo();
        tap(info, R.string.rename_group);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ContactsFixtures.find(dialog.getWindow().getDecorView(), view -> view instanceof EditText)).setText("Best friends");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted to the main thread before the store is checked.
        ShadowLooper.idleMainLooper();

        assertEquals("Best friends", storedGroup().getTitle());
        assertTrue(ContactsFixtures.showsText(info.getWindow().getDecorView(), "Best friends"));
        noticeShown("You changed the group name to Best friends");
        assertEquals("Best friends", chat.getConversationToolBar().getConversationTitle().toString());
        assertTrue(ContactsFixtures.showsText(messagesTab, "Best friends"));
    }

    @Test
    public void aThirdMemberIsAddedAndAnotherRemoved() throws Exception {
        GroupMembersActivity info = openInfo();
        tap(info, R.string.add_member);
        choose("Cid");
        assertEquals(List.of(ME, ANN, CID), members(storedGroup()));
        noticeShown("You added Cid");

        ListView memberRows = info.findViewById(R.id.recycler_view);
        ShadowLooper.idleMainLooper();
        // Scrolling by one row's height brings Ann's row into the visible children that control
        // searches.
        memberRows.scrollListBy(memberRows.getChildAt(0).getHeight()); // the actions scrolled away, up to the members
        View ann = ContactsFixtures.control(memberRows, "Ann"); // a finger held on Ann's row
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, one pixel inside Ann's row, so the finger stays held.
        memberRows.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, ann.getLeft() + 1, ann.getTop() + 1, 0));
        // Idling past the tap and long-press timeouts lets the long press fire and open the
        // confirmation dialog.
        ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Ann is gone and Cid keeps his place after the user.
        assertEquals(List.of(ME, CID), members(storedGroup()));
        assertNull(ContactsFixtures.control(memberRows, "Ann"));
        noticeShown("You removed Ann");
        assertTrue(ContactsFixtures.showsText(chat.getWindow().getDecorView(), "You, Cid")); // the chat's subtitle
    }

    @Test
    public void aChosenPictureIsUploadedToItsSignedUrl() throws Exception {
        // The server side is signed in too, so the picture's upload is accepted.
        TestServer.signIn(ME);
        GroupMembersActivity info = openInfo();
        tap(info, R.string.choose_photo);
        // The request the info screen sent to the gallery; the same intent is reused below to
        // deliver the result.
        Intent galleryRequest = shadowOf(info).getNextStartedActivityForResult().intent;
        ZangiFileGalleryActivity gallery = Robolectric.buildActivity(ZangiFileGalleryActivity.class, galleryRequest).setup().get();
        // the device's picker answers with a picture
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "group.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The gallery's own request, to the device's picker, is answered with the picture's file
        // URI.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // The gallery's result code and intent are handed back to the info screen for its original
        // request.
        shadowOf(info).receiveResult(galleryRequest, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        // Pending events empty is the sign that the upload and its notice have gone through.
        ChatJobsTest.transferUntil(background, () -> storedGroup().getPendingEvents().isEmpty());
        assertTrue(storedGroup().getPendingEvents().isEmpty());
        for (String file : new String[] {"/profile/avatar", "/profile/image"}) {
            // Both the avatar and the image paths under the group's id must hold exactly the
            // written bytes.
            assertArrayEquals(Files.readAllBytes(picture.toPath()), TestServer.file("zangigroupfiletransfer", GROUP + file, null));
        }
        noticeShown("You changed the group photo");
        ImageView avatar = messagesTab.findViewById(R.id.avatar_image); // the picture, drawn round
        // A width of 10 shows the drawable is the uploaded picture.
        ChatJobsTest.transferUntil(background, () -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 10);
        assertEquals(10, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void leavingKeepsTheChatsHistory() throws Exception {
        GroupMembersActivity info = openInfo();
        tap(info, R.string.leave_group);
        // The dialog offers an item with the same text as the leave button; choosing it keeps the
        // history.
        choose(info.getString(R.string.leave_group));

        // Only Ann is left among the stored members.
        assertEquals(List.of(ANN), members(storedGroup()));
        // Leaving closes the info screen.
        assertTrue(info.isFinishing());
        noticeShown("You left");
        assertNotNull(ContactsFixtures.control(chat.getWindow().getDecorView(), "Ann")); // the chat's subtitle: Ann alone
    }

    @Test
    public void leavingWithTheHistoryDeletesTheGroupAndClosesItsChat() throws Exception {
        GroupMembersActivity info = openInfo();
        tap(info, R.string.leave_group);
        // Choosing delete_history instead removes the conversation from the store at once.
        choose(info.getString(R.string.delete_history));

        assertNull(store().getConversation(GROUP));
        // The chat closing and the tab dropping the group come later, after the background work
        // runs.
        ChatJobsTest.transferUntil(background, () -> chat.isFinishing() && !ContactsFixtures.showsText(messagesTab, "Friends"));
        assertTrue(chat.isFinishing());
        assertFalse(ContactsFixtures.showsText(messagesTab, "Friends"));
    }
}
