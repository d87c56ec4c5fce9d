/*
 * Exercises the chat features end to end under Robolectric against a test server. Before each test
 * the user signs in as ME with no stored conversations, and the screens' AsyncTasks are routed to
 * a paused executor, so a test chooses when they run. Tests drive ConversationActivity,
 * HomeActivity and the screens they start, and feed incoming messages to MessagingService as JSON
 * events. The results are checked in the account service's store, the RecyclerView rows, posted
 * notifications and the files on the test server. The engine posts from its own threads, so the
 * idleUntil and transferUntil helpers poll the main looper against a deadline. After each test
 * every conversation is deleted and FileProvider's static root cache is cleared.
 */
package com.zalrebex.zangj.screens.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrebex.zangj.NativeService;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ServedTest;
import com.zalrebex.zangj.TestEngine;
import com.zalrebex.zangj.TestServer;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.MessageEvent;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.settings.ChatSettings.MuteState;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupChat;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangj.model.NumberSelection;
import com.zalrebex.zangj.mediabrowser.ApplicationGalleryBrowser;
import com.zalrebex.zangj.screens.BaseFragmentActivity;
import com.zalrebex.zangj.screens.ConversationActivity;
import com.zalrebex.zangj.screens.ContactsFixtures;
import com.zalrebex.zangj.screens.HomeActivity;
import com.zalrebex.zangj.screens.sms.gallery.ZangiImageEditActivity;
import com.zalrebex.zangj.screens.settings.more.settings.SettingsFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The chat jobs through ConversationActivity and its ConversationFragment, on the engine
 * stand-in: a text typed and sent (D2), a message that arrives while the chat is open (D3), and
 * the jobs the chat leads to (D1, D5-D14).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS serves the stand-in server in this JVM
public class ChatJobsTest extends ServedTest {
    /**
     * The signed-in user, also the folder name under which uploads of this user are expected on
     * the server.
     */
    private static final String ME = "37455000001";
    /**
     * The default chat partner that openChat() opens.
     */
    private static final String PEER = "37455000002";
    /**
     * Used as both the group's uid and its conversation jid, so openChat(GROUP) finds the stored
     * group.
     */
    private static final String GROUP = "gid-friends";
    /** Where the screens' AsyncTasks wait until the test runs them. */
    private final PausedExecutorService background = new PausedExecutorService();

    /** Signed in as me with no chats, the screens' AsyncTasks waiting in tasks until the test runs them. */
    static void signIn(String me, PausedExecutorService tasks) {
        ZangiEngine.getInstance2();
        // From here on, AsyncTask work goes to the given executor and runs only when the test
        // calls runAll.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The store outlives a test in the sandbox: each test starts (and ends) with no chats.
        ZangiEngine2.getInstance().getAccountService().deleteAllConversations();
        ZangiEngine2.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.beint.zangj.core.c.b", me, true);
        ZangiEngine2.getInstance().getConfigurationService().setBoolean("isRegistred", true, true);
        // start() must return true with the user marked as registered; otherwise the test fails
        // here rather than later in a screen.
        assertTrue(ZangiEngine2.getInstance().getRegistrationService().start());
    }

    @Before
    public void signIn() throws Exception {
        // Signs in through the static overload with this instance's executor, so other test
        // classes can reuse the same sign-in.
        signIn(ME, background);
        // The permissions are granted up front so the camera, voice and gallery flows don't stop
        // at a runtime permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void leaveNoChats() {
        ZangiEngine2.getInstance().getAccountService().deleteAllConversations();
        // FileProvider keeps its roots statically: the next test reads its own folders afresh.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private ConversationActivity openChat() {
        return openChat(PEER);
    }

    public static ConversationActivity openChat(String jid) {
        // The c_jid extra names the chat to open, either a peer's number or a group's uid.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class)
                .putExtra("com.zalrebex.zangj.c_jid", jid);
        // setup() takes the chat through create, start and resume, so its views and fragment are
        // ready to be clicked.
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    /** The next screen the app started, built and shown. */
    public static <T extends Activity> T nextScreen(Class<T> type) {
        // This consumes the intent. A null intent, when nothing was started, fails here with a
        // NullPointerException, and a screen of another class fails the assertion.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static void longPressFirstRow(ConversationActivity chat) {
        // The looper runs first so the adapter binds its rows; without that,
        // findViewHolderForAdapterPosition could return null.
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.recycler_view);
        // A long press on row 0 selects that message, which the forward and info actions then act
        // on.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
    }

    /** Runs the main looper until what the app's own threads posted has shown (5 s at most). */
    public static void idleUntil(BooleanSupplier shown) throws InterruptedException {
        // The loop checks the condition before each round of idling and sleeps 10 ms between
        // rounds. It returns silently when 5 s run out, so callers assert the condition again
        // afterwards.
        for (long end = System.currentTimeMillis() + 5000; !shown.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the screens' AsyncTasks (the file transfers, the Messages tab's loads) and the main looper until done (10 s at most). */
    static void transferUntil(PausedExecutorService tasks, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(10)) {
            // The tasks run before the looper is idled, because a finished AsyncTask hands its
            // result to the main thread through the looper.
            tasks.runAll();
            ShadowLooper.idleMainLooper();
        }
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An 8x8 picture compressed at quality 90. The bytes are returned as they are, so tests
        // can compare them exactly with what was uploaded or saved.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The chat's last message, once the upload of its file has ended (status -1: sent on). */
    private ZangiMessage uploadedLastMessage() throws InterruptedException {
        String id = ZangiEngine2.getInstance().getAccountService().getLastMessage(PEER).getMsgId();
        // The message id is read once, before waiting, so the wait follows that one message even
        // if others arrive. If the deadline passes, the message is still returned, and the
        // callers' assertions fail on it.
        transferUntil(background, () -> ZangiEngine2.getInstance().getAccountService().getMessage(id).getMsgStatus() == -1);
        return ZangiEngine2.getInstance().getAccountService().getMessage(id);
    }

    /** A file of the device's storage, as a picker's answer names it. */
    private static Uri deviceFile(String name, byte[] content) throws java.io.IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        java.nio.file.Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    static TextView lastRow(ConversationActivity chat) {
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.recycler_view);
        // The last adapter position holds the newest message. The cast assumes each row's item
        // view is a TextView, which the drawable, text and gravity checks rely on.
        return (TextView) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
    }

    /** The Messages tab, as HomeActivity shows it. */
    private ConversationScreen showChatList() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConversationScreen chats = new ConversationScreen();
        // commitNow attaches the fragment at once. The load it starts then runs on the paused
        // executor, and its result is delivered to the list by the looper.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chats).commitNow();
        background.runAll();
        ShadowLooper.idleMainLooper();
        return chats;
    }

    /** The group "Friends" of the members, stored. */
    static Conversation savedGroup(String... members) {
        GroupChat group = new GroupChat();
        group.setUid(GROUP);
        group.setTitle("Friends");
        for (String member : members) {
            // Every member gets the user role. The signed-in user is not added unless passed in.
            group.addMember(new GroupMember(member, GroupMember.GroupMemberRole.GROUP_USER));
        }
        Conversation conversation = new Conversation();
        conversation.setConversationJid(GROUP);
        conversation.setGroup(true);
        conversation.setGroupChat(group);
        // The save must report success, or the test that opens the group fails here.
        assertTrue(ZangiEngine2.getInstance().getAccountService().saveConversation(conversation));
        return conversation;
    }

    /** A contact of the app's store with the one number. */
    static void saveContact(String phone, String name) {
        ZangiNumber number = new ZangiNumber();
        number.setNumber(phone);
        ZangiContact contact = new ZangiContact();
        // The contact's id is the number's digits parsed as a long. The eleven digits used here
        // fit a long.
        contact.setExtId(Long.parseLong(phone));
        contact.setName(name);
        contact.setNumbers(Collections.singletonList(number));
        ZangiEngine2.getInstance().getAccountService().saveContact(contact);
    }

    private static int shownMessages(ConversationActivity chat) {
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.recycler_view);
        return list.getAdapter().getItemCount();
    }

    @Test
    public void aTypedTextIsSentToTheOpenChatAndShown() {
        ConversationActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.message_input)).setText("hello");
        chat.findViewById(R.id.send_button).performClick();

        // The full stored history of the peer's chat is read; the newest message is expected last.
        List<ZangiMessage> stored = ZangiEngine2.getInstance().getAccountService().getMessages(PEER, Integer.MAX_VALUE, 0);
        assertEquals("hello", stored.get(stored.size() - 1).getMsg());
        // Every stored message of the chat must have a row, with nothing grouped or hidden.
        assertEquals(stored.size(), shownMessages(chat));
        // Sending clears the input field.
        assertEquals("", ((TextView) chat.findViewById(R.id.message_input)).getText().toString());
    }

    @Test
    public void anIncomingMessageAppearsInTheOpenChat() throws Exception {
        ConversationActivity chat = openChat();
        int before = shownMessages(chat);
        // The JSON event is handled the same way as one from the server. The message is stored and
        // shown from other threads, so the test polls rather than asserting at once.
        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null,
                ("{\"msgId\":\"in1\",\"from\":\"" + PEER + "\",\"to\":\"" + ME + "\",\"msg\":\"hi\",\"msgType\":\"TXT\","
                        + "\"baseType\":\"SINGLE_CHAT\",\"time\":1000}").getBytes(StandardCharsets.UTF_8), null));
        idleUntil(() -> shownMessages(chat) > before);
        assertEquals(before + 1, shownMessages(chat));

        // A DELETE_MSG event whose rel field names in1 turns the stored in1 into a DELETED_MSG,
        // rather than adding a message of its own.
        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null, // the peer deletes it
                ("{\"msgId\":\"in2\",\"from\":\"" + PEER + "\",\"to\":\"" + ME + "\",\"msg\":\"\",\"msgType\":\"DELETE_MSG\",\"rel\":\"in1\","
                        + "\"baseType\":\"SINGLE_CHAT\",\"time\":1001}").getBytes(StandardCharsets.UTF_8), null));
        idleUntil(() -> ZangiMessage.MessageType.DELETED_MSG.equals(ZangiEngine2.getInstance().getAccountService().getMessage("in1").getMsgType()));
        assertEquals(ZangiMessage.MessageType.DELETED_MSG, ZangiEngine2.getInstance().getAccountService().getMessage("in1").getMsgType());
    }

    @Test
    public void theChatListShowsAStoredChatAndSearchFindsItsMessage() {
        // The chat is stored before the list is built, so the list's first load already includes
        // it.
        ZangiEngine2.getInstance().getMessagingService().sendTextMessage(PEER, "hello there", false, null, null);
        ConversationScreen chats = showChatList();
        assertEquals(1, chats.getAdapter().getItemCount());

        // The search runs as an AsyncTask, so the queued tasks and the looper must be run before
        // the adapter holds the result.
        chats.searchMessages("there");
        background.runAll();
        ShadowLooper.idleMainLooper();
        // The chat's name doesn't hold the query: only its message is found.
        assertEquals(1, chats.getAdapter().getItemCount());
        assertEquals("hello there", ((ZangiMessage) chats.getAdapter().getItems().get(0)).getMsg());
    }

    @Test
    public void aTakenPhotoIsSentIntoTheOpenChat() throws Exception {
        // StoragePaths keeps the files folder of the sandbox's first test, while each test has its
        // own: FileProvider's roots (kept statically too) are made to follow StoragePaths' folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The first getUriForFile call for the authority fills FileProvider's cache from the
        // context given. Because getFilesDir is overridden, the roots resolve against
        // StoragePaths' folder. The uri this returns is not used.
        FileProvider.getUriForFile(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getFilesDir() {
                return new File(StoragePaths.BASE_DIR).getParentFile();
            }
        }, "com.zalrebex.zangj.provider", new File(StoragePaths.FILES_DIR));
        ConversationActivity chat = openChat();
        chat.findViewById(R.id.camera_button).performClick();
        // The camera screen is built from the intent the chat started for a result, the same way
        // the app would launch it.
        TakePhotoActivity camera = Robolectric.buildActivity(TakePhotoActivity.class,
                shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera app writes the picture where the request's output uri points.
        Uri taken = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written into FILES_DIR under the output uri's last segment, so the
        // request's uri is expected to end with the file name.
        try (FileOutputStream out = new FileOutputStream(new File(StoragePaths.FILES_DIR, taken.getLastPathSegment()))) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A successful result lets the camera screen send the picture into the chat and finish.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);

        assertEquals(ZangiMessage.MessageType.IMAGE, ZangiEngine2.getInstance().getAccountService().getLastMessage(PEER).getMsgType());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void aQuickSmileyTappedInItsPanelIsTyped() {
        ConversationActivity chat = openChat();
        EditText input = (EditText) chat.findViewById(R.id.message_input);
        input.setText("ok ");
        // The cursor is put after "ok ", so the smiley's text is inserted there rather than
        // replacing the input.
        input.setSelection(3);
        chat.findViewById(R.id.smile_button).performClick();
        ((android.view.ViewGroup) chat.findViewById(R.id.smile_panel)).getChildAt(0).performClick();
        assertEquals("ok (LIKE)", input.getText().toString());
    }

    @Test
    public void holdingTheVoiceButtonRecordsAndAShortRecordingIsNotSent() {
        ConversationActivity chat = openChat();
        ConversationFragment fragment = chat.getChatFragment();
        View voice = chat.findViewById(R.id.voice_button);
        long now = SystemClock.uptimeMillis();
        // Pressing the voice button starts recording on ACTION_DOWN alone.
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(ConversationFragment.RecordState.RECORDING, fragment.getRecordState());

        // The button is released 100 ms after it was pressed. That recording is expected to be
        // dropped, leaving the chat with no stored message.
        voice.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(ConversationFragment.RecordState.NONE, fragment.getRecordState());
        assertTrue(ZangiEngine2.getInstance().getAccountService().getMessages(PEER, Integer.MAX_VALUE, 0).isEmpty());
    }

    @Test
    public void aSelectedMessageIsForwardedToAnotherChat() {
        // A second chat is stored so that the forward screen has a recent chat other than the open
        // one to choose from.
        ZangiEngine2.getInstance().getMessagingService().sendTextMessage("37455000003", "other chat", false, null, null);
        ConversationActivity chat = openChat();
        ((EditText) chat.findViewById(R.id.message_input)).setText("pass it on");
        chat.findViewById(R.id.send_button).performClick();
        longPressFirstRow(chat);
        chat.forwardMessageButtonClick();

        BaseFragmentActivity forward = nextScreen(BaseFragmentActivity.class);
        RecyclerView recent = (RecyclerView) forward.findViewById(R.id.tab_sms_recycler_view);
        background.runAll();
        ShadowLooper.idleMainLooper();
        // The test expects the other chat to be the last row of the recent list. Tapping it
        // forwards the selected message there.
        recent.findViewHolderForAdapterPosition(recent.getAdapter().getItemCount() - 1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("pass it on", ZangiEngine2.getInstance().getAccountService().getLastMessage("37455000003").getMsg());
    }

    @Test
    public void aGroupMessagesInfoListsWhoReadIt() throws Exception {
        savedGroup(PEER, "37455000003");
        ConversationActivity chat = openChat(GROUP);
        ((EditText) chat.findViewById(R.id.message_input)).setText("seen?");
        chat.findViewById(R.id.send_button).performClick();
        String id = ZangiEngine2.getInstance().getAccountService().getLastMessage(GROUP).getMsgId();
        // A status record for PEER is added on the sent message before the info screen opens, so
        // the screen has a read status to list.
        ZangiEngine2.getInstance().getAccountService().insertMessageStatus(new MessageStatusInfo(id, GROUP, PEER, 4, 1000));
        longPressFirstRow(chat);
        chat.infoMessageButtonClick();

        BaseFragmentActivity info = nextScreen(BaseFragmentActivity.class);
        RecyclerView rows = (RecyclerView) info.findViewById(R.id.recycler_view);
        // The info rows are loaded off the main thread, so the test waits until some are shown
        // before counting them.
        idleUntil(() -> rows.getAdapter().getItemCount() > 0);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    /**
     * D13: two chats selected in the Messages tab (a long press, then a tap) are muted from the
     * panel: their rows show the mute icon, and a message into one posts no notification.
     */
    @Test
    public void twoChatsSelectedInTheMessagesTabAreMutedFromThePanel() throws Exception {
        Robolectric.buildService(NativeService.class).create();
        ZangiEngine2.getInstance().getMessagingService().sendTextMessage(PEER, "hello", false, null, null);
        ZangiEngine2.getInstance().getMessagingService().sendTextMessage("37455000003", "hi", false, null, null);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView chats = (RecyclerView) home.findViewById(R.id.tab_sms_recycler_view);
        background.runAll();
        // The home screen's load runs on the paused executor. The test then waits for both chats
        // to have rows.
        idleUntil(() -> chats.getChildCount() == 2);
        chats.getChildAt(0).performLongClick();
        // After the long press, a tap on the second row adds it to the selection rather than
        // opening it, and the selection panel shows.
        chats.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.linear_layout_menu_4_home).getVisibility());
        home.findViewById(R.id.mute_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        for (String jid : new String[] {PEER, "37455000003"}) {
            Conversation conversation = ZangiEngine2.getInstance().getAccountService().getConversation(jid);
            // A mute state is only required to differ from NOT_MUTED, so any mute option chosen
            // passes.
            assertNotEquals(MuteState.NOT_MUTED, ZangiEngine2.getInstance().getMuteManager().getMuteState(conversation));
        }
        assertEquals(View.GONE, home.findViewById(R.id.linear_layout_menu_4_home).getVisibility());
        background.runAll();
        // The row icons refresh through another background load, so the queued tasks are run and
        // the looper is polled.
        idleUntil(() -> chats.getChildAt(0).findViewById(R.id.mute_icon).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, chats.getChildAt(0).findViewById(R.id.mute_icon).getVisibility());

        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null,
                ("{\"msgId\":\"muted1\",\"from\":\"" + PEER + "\",\"to\":\"" + ME + "\",\"msg\":\"hi\",\"msgType\":\"TXT\","
                        + "\"baseType\":\"SINGLE_CHAT\",\"time\":1000}").getBytes(StandardCharsets.UTF_8), null));
        TestEngine.finishBackgroundWork();
        // Notifications for a chat are looked up by the id the assertions use, the hash of the
        // peer's number; a muted chat must post none there.
        assertNull(shadowOf(home.getSystemService(NotificationManager.class)).getNotification(PEER.hashCode()));
    }

    /** D14: a picture picked in Chat settings is the chat's background, and swapped sides put one's own messages on the left. */
    @Test
    public void aPickedBackgroundAndSwappedSidesShowInTheChat() throws Exception {
        ZangiEngine2.getInstance().getMessagingService().sendTextMessage(PEER, "mine", false, null, null);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // SettingsFragment is hosted in a plain activity. Its chat background row starts
        // ScreenChooseBackground.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingsFragment()).commitNow();
        host.findViewById(R.id.chat_background).performClick();
        ScreenChooseBackground chooser = Robolectric.buildActivity(ScreenChooseBackground.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        Intent galleryIntent = shadowOf(chooser).getNextStartedActivityForResult().intent;
        File picture = File.createTempFile("background", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The gallery's answer gives the picture as a path in the PHOTO_URI extra, and the chooser
        // stores that path as the default background.
        shadowOf(chooser).receiveResult(galleryIntent, Activity.RESULT_OK,
                new Intent().putExtra("com.zalrebex.zangj.PHOTO_URI", picture.getPath()));
        assertEquals(picture.getPath(), ZangiEngine2.getInstance().getAccountService().getString("DEFAULT_BACKGROUND_PATH", null));
        // This tap on the switch swaps the sides of the message bubbles; the stored change is
        // given time through finishBackgroundWork.
        host.findViewById(R.id.switch_left_right).performClick();
        TestEngine.finishBackgroundWork();

        ConversationActivity chat = openChat();
        ShadowLooper.idleMainLooper();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.recycler_view);
        // The list's background must be the 8-pixel-wide picture written above.
        assertEquals(8, ((BitmapDrawable) list.getBackground()).getBitmap().getWidth());
        TextView mine = (TextView) list.findViewHolderForAdapterPosition(0).itemView;
        // Masking with the relative horizontal mask keeps only the START/END bits, so the check
        // holds whatever the vertical gravity is.
        assertEquals(Gravity.START, mine.getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        host.findViewById(R.id.switch_left_right).performClick(); // the usual sides for the tests after
    }

    /**
     * D6: with location services off the location button offers their settings; with GPS on it
     * opens the picker, whose place is sent into the chat as a location message.
     */
    @Test
    public void aPickedLocationIsSentIntoTheOpenChat() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConversationActivity chat = openChat();
        // With only the network provider allowed, the tap shows a dialog and starts no picker.
        Settings.Secure.putString(chat.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "network");
        chat.findViewById(R.id.location_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(null, shadowOf(chat).getNextStartedActivityForResult());

        // With GPS allowed as well, the same tap starts MapLocationPicker for a result.
        Settings.Secure.putString(chat.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        chat.findViewById(R.id.location_button).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MapLocationPicker.class.getName(), picker.getComponent().getClassName());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(FeatureFlags.LOCATION_LATITUDE, 40.18).putExtra(FeatureFlags.LOCATION_LONGITUDE, 44.51));
        ZangiMessage sent = ZangiEngine2.getInstance().getAccountService().getLastMessage(PEER);
        assertEquals(ZangiMessage.MessageType.LOCATION, sent.getMsgType());
        // Trace: latitude 40.18 and longitude 44.51 are stored as "40.18,44.51" in the message's
        // info.
        assertEquals("40.18,44.51", sent.getMsgInfo());
    }

    /** D7: a contact checked on the chat's contacts list is sent into the chat as a contact card. */
    @Test
    public void aCheckedContactIsSentIntoTheOpenChatAsACard() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        saveContact("37455000404", "Ann");
        ConversationActivity chat = openChat();
        chat.findViewById(R.id.contact_button).performClick();
        BaseFragmentActivity contacts = nextScreen(BaseFragmentActivity.class);
        ListView list = (ListView) contacts.findViewById(R.id.listview);
        background.runAll();
        ShadowLooper.idleMainLooper();
        int ann = 0; // the store may hold other tests' numbers
        // This is a linear search for the saved number. If it is missing, getItem runs past the
        // end and the test fails.
        while (!"37455000404".equals(((NumberSelection) list.getAdapter().getItem(ann)).getNumber().getNumber())) {
            ann++;
        }
        list.performItemClick(list.getAdapter().getView(ann, null, list), ann, ann);
        // The contact checked in the list is sent only when the multi-select button is pressed,
        // and the queued task runs the send.
        contacts.findViewById(R.id.multi_select_functional_button).performClick();
        background.runAll();

        ZangiMessage card = ZangiEngine2.getInstance().getAccountService().getLastMessage(PEER);
        assertTrue(card.getMsgInfo().endsWith("37455000404"));
        // The card is saved as a file whose text holds the vCard FN line with the contact's name.
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(card.getFilePath()).toPath()), StandardCharsets.UTF_8).contains("FN:Ann"));
    }

    /** D2: Home's new-chat button, a phone-book contact chosen: the chat with the contact sends the typed text. */
    @Test
    public void aNewChatWithAChosenContactSendsAText() throws Exception {
        ContactsFixtures.useDeviceContacts();
        ContactsFixtures.addDeviceContact("Ben", "+37455000505");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // tabLayout is static and keeps the tab chosen in an earlier test, so the first tab is
        // selected before the new-chat button is used.
        HomeActivity.tabLayout.getTabAt(0).select(); // Home opens on the tab left last, as an earlier test may have
        home.findViewById(R.id.fabButton).performClick();
        BaseFragmentActivity contacts = nextScreen(BaseFragmentActivity.class);
        background.runAll();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) contacts.findViewById(android.R.id.list);
        int ben = 0; // the store may hold other tests' contacts
        while (!"Ben".equals(((ZangiContact) list.getAdapter().getItem(ben)).getName())) {
            ben++;
        }
        // Choosing the contact opens the chat with that contact's number directly, without the
        // plus sign.
        list.performItemClick(list.getAdapter().getView(ben, null, list), ben, ben);

        ConversationActivity chat = nextScreen(ConversationActivity.class);
        ((EditText) chat.findViewById(R.id.message_input)).setText("hi Ben");
        chat.findViewById(R.id.send_button).performClick();
        assertEquals("hi Ben", ZangiEngine2.getInstance().getAccountService().getLastMessage("37455000505").getMsg());
        // the Messages tab below lists the chat with its last text
        View chats = home.findViewById(R.id.tab_sms_recycler_view);
        transferUntil(background, () -> ContactsFixtures.showsText(chats, "hi Ben"));
        assertTrue(ContactsFixtures.showsText(chats, "hi Ben"));
    }

    /** D5: a picture picked in the gallery is sent, uploaded to its signed URL, and its row shows it. */
    @Test
    public void aPictureFromTheGalleryIsUploadedAndShown() throws Exception {
        TestServer.signIn(ME);
        ConversationActivity chat = openChat();
        chat.findViewById(R.id.gallery_button).performClick();
        Intent galleryRequest = shadowOf(chat).getNextStartedActivityForResult().intent;
        ZangiImageEditActivity gallery = Robolectric.buildActivity(ZangiImageEditActivity.class, galleryRequest).setup().get();
        // the device's gallery answers with the picture's uri
        byte[] picture = jpeg();
        // The picture's uri is given as the result of the request that the edit screen started
        // itself for the device gallery.
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(deviceFile("picture.jpg", picture)));
        // Robolectric does not pass results from one activity back to another, so the edit
        // screen's result is handed to the chat by hand.
        shadowOf(chat).receiveResult(galleryRequest, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        ZangiMessage sent = uploadedLastMessage();
        assertEquals(ZangiMessage.MessageType.IMAGE, sent.getMsgType());
        // The upload goes to the signed-in user's folder under the message id.
        assertEquals(ME + "/" + sent.getMsgId(), sent.getFileRemotePath());
        // The bytes stored on the test server's file-transfer bucket must match the picture
        // exactly.
        assertArrayEquals(picture, TestServer.file("zangifiletransfer", sent.getFileRemotePath(), null));
        // Index 1 of getCompoundDrawables is the top drawable, where the row shows the picture.
        assertTrue(lastRow(chat).getCompoundDrawables()[1] != null);
    }

    /** D5: a file picked in the device's file picker is sent, uploaded, and its row names it. */
    @Test
    public void aPickedFileIsUploadedAndItsRowNamesIt() throws Exception {
        TestServer.signIn(ME);
        ConversationActivity chat = openChat();
        chat.findViewById(R.id.file_button).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(deviceFile("notes.txt", "the notes".getBytes(StandardCharsets.UTF_8))));

        ZangiMessage sent = uploadedLastMessage();
        assertEquals(ZangiMessage.MessageType.FILE, sent.getMsgType());
        assertEquals("the notes", new String(TestServer.file("zangifiletransfer", ME + "/" + sent.getMsgId(), null), StandardCharsets.UTF_8));
        // The row's text ends with the picked file's name.
        assertTrue(lastRow(chat).getText().toString().endsWith("notes.txt"));
    }

    /** D5: a picture that arrives (its file where the sender uploaded it) is downloaded and shown. */
    @Test
    public void anArrivingPictureIsDownloadedAndShown() throws Exception {
        TestServer.signIn(ME);
        byte[] picture = jpeg();
        // The picture is placed on the server under the sender's folder and the message id before
        // the event arrives, which is where the download looks for it.
        TestServer.file("zangifiletransfer", PEER + "/pic1", picture);
        ConversationActivity chat = openChat();
        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null,
                ("{\"msgId\":\"pic1\",\"from\":\"" + PEER + "\",\"to\":\"" + ME + "\",\"msgInfo\":\"\",\"msgType\":\"IMAGE\","
                        + "\"baseType\":\"SINGLE_CHAT\",\"time\":1000}").getBytes(StandardCharsets.UTF_8), null));
        // The wait lasts until the message reaches the status this test treats as downloaded.
        transferUntil(background, () -> ZangiEngine2.getInstance().getAccountService().getMessage("pic1").getMsgStatus() == 3);

        ZangiMessage received = ZangiEngine2.getInstance().getAccountService().getMessage("pic1");
        // The downloaded file must hold exactly the bytes placed on the server.
        assertArrayEquals(picture, java.nio.file.Files.readAllBytes(new File(received.getFilePath()).toPath()));
        assertTrue(lastRow(chat).getCompoundDrawables()[1] != null);
    }

    /** D5: a file that arrives while its chat is closed is notified as a file and downloaded. */
    /** D12: a received video that the shared media grid lists after a newer picture opens in the gallery at its page. */
    @Test
    public void aReceivedVideoOpensInTheGalleryAtItsPage() throws Exception {
        // Two media messages arrive: the video at time 1000 and a picture at time 2000. The
        // picture is the newer of the two.
        for (String[] media : new String[][]{{"vid1", "VIDEO", "1000"}, {"pic2", "IMAGE", "2000"}}) {
            MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null,
                    ("{\"msgId\":\"" + media[0] + "\",\"from\":\"" + PEER + "\",\"to\":\"" + ME + "\",\"msgInfo\":\"\",\"msgType\":\"" + media[1] + "\","
                            + "\"baseType\":\"SINGLE_CHAT\",\"time\":" + media[2] + "}").getBytes(StandardCharsets.UTF_8), null));
        }
        // The picture is handled after the video, so once it is stored both messages are.
        idleUntil(() -> ZangiEngine2.getInstance().getAccountService().getMessage("pic2") != null);
        Intent tapped = new Intent(RuntimeEnvironment.getApplication(), ApplicationGalleryBrowser.class) // as the grid opens it
                .putExtra("message_jid", PEER).putExtra("message_id", "vid1").putExtra("reverse_order", true);
        ApplicationGalleryBrowser gallery = Robolectric.buildActivity(ApplicationGalleryBrowser.class, tapped).setup().get();
        assertEquals(1, ((ViewPager) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0)).getCurrentItem());
    }

    @Test
    public void aFileArrivingWhileItsChatIsClosedIsNotifiedAndDownloaded() throws Exception {
        String sender = "37455000008"; // a chat that no other test mutes
        TestServer.signIn(ME);
        TestServer.file("zangifiletransfer", sender + "/file1", "the notes".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildService(NativeService.class).create();
        // msgInfo is itself JSON, escaped inside the event, giving the file's name and type.
        MessagingService.getInstance().handleEvent(new MessageEvent("RTMP_CHAT_EVENT_TYPE_TXT_MESSAGE", null,
                ("{\"msgId\":\"file1\",\"from\":\"" + sender + "\",\"to\":\"" + ME + "\",\"msgInfo\":\"{\\\"fileName\\\":\\\"notes\\\",\\\"fileType\\\":\\\"txt\\\"}\",\"msgType\":\"FILE\","
                        + "\"baseType\":\"SINGLE_CHAT\",\"time\":1000}").getBytes(StandardCharsets.UTF_8), null));
        // The download runs on the paused executor. The test waits for the same status the picture
        // download waits for.
        transferUntil(background, () -> ZangiEngine2.getInstance().getAccountService().getMessage("file1").getMsgStatus() == 3);

        // The chat is closed, so the file is announced by a notification whose id is the hash of
        // the sender's number.
        android.app.Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(sender.hashCode());
        // The notification's text is the app's file_message string, not the file's name.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.file_message), shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        ZangiMessage received = ZangiEngine2.getInstance().getAccountService().getMessage("file1");
        assertEquals("the notes", new String(java.nio.file.Files.readAllBytes(new File(received.getFilePath()).toPath()), StandardCharsets.UTF_8));
    }
}
