/*
 * Exercises the account service handed out by ZangiEngine2 on a real SQLite database under
 * Robolectric. It covers message storage and paging, delivery and read status of group messages,
 * group members saved with their conversation, shared links, live durations and unread previews.
 * Each test builds messages with the message helper, writes them through the store and reads them
 * back. Some tests also check the raw database or the broadcasts recorded by the application's
 * shadow. Setup asserts that the store is enabled, so a disabled store fails there rather than
 * partway through a test.
 */
package com.zalrebex.zangj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.AppResources;
import com.zalrebex.zangj.core.database.DatabaseHelper;
import com.zalrebex.zangj.core.enums.MediaFilterType;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupChat;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.core.model.sms.LiveDuration;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.model.sms.ZangiMessage.MessageType;
import com.zalrebex.zangj.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangj.core.transfer.AccountManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

/** The local database through the account service that ZangiEngine2 hands out, on a real SQLite database. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ZangiApplication.class)
public class LocalStorageTest {
    /**
     * PEER is a one-to-one chat id and GROUP a group room id; each serves as the chat of the
     * messages built below.
     */
    private static final String PEER = "37410000001";
    private static final String GROUP = "group-room-1";

    private Context context;
    private AccountManager store;

    @Before
    public void startStore() {
        context = ZangiApplication.getContext();
        TestEngine.useEngine();
        store = ZangiEngine2.getInstance().getAccountService();
        assertTrue(store.isEnabled());
    }

    @After
    public void stopStore() {
        store.isRetained();
    }

    /**
     * Builds a message whose direction decides its ends. An incoming message runs from the chat to
     * "me" and is unread. An outgoing one runs from "me" to the chat and is read. So only incoming
     * messages count toward unread totals, and every message's text is "text of" plus its id.
     */
    private ZangiMessage message(String msgId, String chat, long time, MessageType type, boolean incoming) {
        ZangiMessage message = new ZangiMessage();
        message.setMsgId(msgId);
        message.setChat(chat);
        message.setFrom(incoming ? chat : "me");
        message.setTo(incoming ? "me" : chat);
        message.setTime(time);
        // The type is set through its ordinal.
        message.setMsgTypeByInt(type.ordinal());
        message.setMsg("text of " + msgId);
        message.setIncoming(incoming);
        message.setUnread(incoming);
        return message;
    }

    /**
     * Reduces messages to their ids, so that order can be compared with a plain list.
     */
    private List<String> ids(List<ZangiMessage> messages) {
        List<String> ids = new ArrayList<>();
        for (ZangiMessage message : messages) {
            ids.add(message.getMsgId());
        }
        return ids;
    }

    @Test
    public void conversationMessagesAreStoredAndReadBackInOrder() {
        // stored out of time order: pages and the conversation's list come back oldest first
        store.insertMessage(message("m2", PEER, 2000, MessageType.TXT, true));
        // This insert also returns the conversation. The later inserts for the same chat are
        // expected to share it, which is why only one conversation exists in total.
        Conversation conversation = store.insertMessageForConversation(message("m1", PEER, 1000, MessageType.TXT, false));
        store.insertMessage(message("m3", PEER, 3000, MessageType.TXT, true));

        assertEquals(conversation.getId(), store.findConversation(PEER).getId());
        assertEquals(1, store.getAllConversations().size());
        // Pages count back from the newest message. Limit 2 with offset 0 gives m2 and m3, and
        // offset 2 gives the remaining m1; each page is still oldest first.
        assertEquals(Arrays.asList("m1", "m2", "m3"), ids(store.getMessages(PEER, 10, 0)));
        assertEquals(Arrays.asList("m2", "m3"), ids(store.getMessages(PEER, 2, 0)));
        assertEquals(Arrays.asList("m1"), ids(store.getMessages(PEER, 2, 2)));
        SQLiteDatabase db = DatabaseHelper.getReadableDatabase(context);
        assertEquals(Arrays.asList("m1", "m2", "m3"),
                ids(store.getMessagesByConversationId(conversation.getId(), db)));
        assertEquals("m3", store.getLastMessage(PEER).getMsgId());
        assertEquals("text of m2", store.getMessage("m2").getMsg());

        // m2 and m3 were incoming and so unread, while m1 was outgoing, which gives 2.
        assertEquals(2, store.getUnreadCount(PEER));
        assertEquals(2, store.findConversation(PEER).getUnreadCount());
        store.markAsRead(PEER);
        // The count without a chat covers every conversation, and it is zero once the only
        // conversation is read.
        assertEquals(0, store.getUnreadCount());

        // a message id is unique: the second message with it is not stored
        ZangiMessage twin = message("m3", PEER, 4000, MessageType.TXT, true);
        store.insertMessage(twin);
        // The count is still three, so m3 keeps its first version.
        assertEquals(3, store.getMessages(PEER, 10, 0).size());
        // unknown ids and chats read as nothing
        assertNull(store.getMessage("none"));
        assertNull(store.getMessage(null));
        assertNull(store.findConversation("nobody"));
        // A null chat gives null rather than an empty list, and so does conversation id 0.
        assertNull(store.getMessages(null, 10, 0));
        assertNull(store.getMessagesByConversationId(0, db));

        // Deleting the conversation also removes its messages, as the m1 lookup shows.
        store.deleteConversation(store.findConversation(PEER));
        assertNull(store.findConversation(PEER));
        assertNull(store.getMessage("m1"));
    }

    @Test
    public void statusChangesAndTheGroupReadAndDeliveredLists() {
        ZangiMessage sent = message("s1", GROUP, 1000, MessageType.TXT, false);
        sent.setStatus(1);
        store.insertMessage(sent);
        // The outgoing message with status 1 counts as undelivered.
        assertEquals(1, store.getUndeliveredMessages(GROUP).size());

        sent.setStatus(3);
        sent.setDelivered(true);
        // Once status 3 and the delivered flag are saved, the message leaves the undelivered list.
        store.updateMessage(sent);
        assertEquals(3, store.getMessage("s1").getMsgStatus());
        assertTrue(store.getUndeliveredMessages(GROUP).isEmpty());

        ZangiMessage received = message("r1", GROUP, 2000, MessageType.TXT, true);
        store.insertMessage(received);
        assertEquals(Arrays.asList("r1"), ids(store.getMessagesForChat(GROUP)));
        // After markSeen the message reads as seen. After the following updateSeen, the chat's
        // list is expected to be empty.
        store.markSeen(GROUP, "r1");
        assertTrue(store.getMessage("r1").isSeen());
        store.updateSeen(GROUP, "r1");
        assertTrue(store.getMessagesForChat(GROUP).isEmpty());

        // each member's status of the group message: delivered (3), then read (4)
        store.insertMessageStatus(new MessageStatusInfo("s1", GROUP, "bob", 3, 20));
        store.insertMessageStatus(new MessageStatusInfo("s1", GROUP, "ann", 3, 10));
        store.insertMessageStatus(new MessageStatusInfo("s1", GROUP, "cid", 4, 30));
        // Bob moves from delivered to read through an update, so the delivered list keeps only Ann
        // and the read list holds Cid, then Bob.
        store.updateMessageStatus(new MessageStatusInfo("s1", GROUP, "bob", 4, 40));
        List<MessageStatusInfo> delivered = store.getStatusInfos("s1", 3);
        List<MessageStatusInfo> read = store.getStatusInfos("s1", 4);
        assertEquals(1, delivered.size());
        assertEquals("ann", delivered.get(0).getUserId());
        assertEquals(2, read.size());
        assertEquals("cid", read.get(0).getUserId());
        assertEquals("bob", read.get(1).getUserId());
        assertEquals(4, store.getMessageStatusInfo("s1", "bob").getMsgStatus());
        assertNull(store.getMessageStatusInfo("s1", "nobody"));
        assertTrue(store.getStatusInfos(null, 3).isEmpty());

        // every insert and update tells the screens which message changed
        List<Intent> broadcasts = Shadows.shadowOf((android.app.Application) context).getBroadcastIntents();
        int changes = 0;
        for (Intent intent : broadcasts) {
            if ("com.zalrebex.zangj.GROUP_MSG_STATUS_CHANGE".equals(intent.getAction())) {
                assertEquals("s1", intent.getStringExtra("com.zalrebex.zangj.msg_id"));
                changes++;
            }
        }
        // Three status inserts plus one status update give four broadcasts, each naming s1.
        assertEquals(4, changes);

        store.deleteMessage("s1");
        assertNull(store.getMessage("s1"));
        // Deleting the message also removes the status rows of its members.
        assertTrue(store.getStatusInfos("s1", 4).isEmpty());
    }

    @Test
    public void groupMembersAreSavedWithTheirConversation() {
        GroupChat group = new GroupChat();
        group.setUid(GROUP);
        group.setTitle("Friends");
        group.addMember(new GroupMember("ann", GroupMember.GroupMemberRole.GROUP_USER));
        // A kicked member is still stored as a member, so both members count below.
        group.addMember(new GroupMember("bob", GroupMember.GroupMemberRole.KICKED_USER));
        group.setEvent(GroupChat.GroupChatEvent.INFO_NEEDED);
        Conversation conversation = new Conversation();
        conversation.setConversationJid(GROUP);
        conversation.setGroupChat(group);
        assertTrue(store.saveConversation(conversation));

        GroupChat stored = store.findConversation(GROUP).getGroupChat();
        assertEquals("Friends", stored.getTitle());
        // The uid set with setUid reads back through getRoomUid.
        assertEquals(GROUP, stored.getRoomUid());
        assertEquals(Arrays.asList(GroupChat.GroupChatEvent.INFO_NEEDED), stored.getPendingEvents());
        assertEquals(2, stored.getMembers().size());
        GroupMember kicked = null;
        // Finds the kicked member by comparing role ordinals; if several match, the last one wins.
        for (GroupMember member : stored.getMembers()) {
            if (member.getRoleOrdinal() == GroupMember.GroupMemberRole.KICKED_USER.ordinal()) {
                kicked = member;
            }
        }
        assertEquals("bob", kicked.getMemberJid());

        store.deleteGroupMember(kicked);
        // Reloads the conversation by its id to check that the member row is gone from storage.
        stored = store.findConversationById(conversation.getId()).getGroupChat();
        assertEquals(1, stored.getMembers().size());
        assertEquals("ann", stored.getMembers().get(0).getMemberJid());

        // saving again rewrites the same rows
        stored.setTitle("Old friends");
        stored.clearEvent(GroupChat.GroupChatEvent.INFO_NEEDED);
        // Rewrites the title, events and members. The member count staying at 1 shows that the
        // member rows are not duplicated.
        store.updateGroupChat(stored);
        stored = store.findConversation(GROUP).getGroupChat();
        assertEquals("Old friends", stored.getTitle());
        assertTrue(stored.getPendingEvents().isEmpty());
        assertEquals(1, stored.getMembers().size());

        // Removes the group conversations, after which the group is no longer found.
        store.deleteGroupConversations();
        assertNull(store.findConversation(GROUP));
    }

    @Test
    public void linksOfAConversationAreItsSharedLinks() {
        store.insertMessage(message("l1", PEER, 1000, MessageType.TXT, true));
        store.insertMessage(message("l2", PEER, 2000, MessageType.TXT, true));
        // Links are written straight into table_links, one row per message, keyed by message id
        // and conversation jid.
        SQLiteDatabase db = DatabaseHelper.getWritableDatabase(context);
        for (String[] link : new String[][]{{"l1", "https://one.example"}, {"l2", "https://two.example"}}) {
            ContentValues values = new ContentValues();
            values.put("table_links_msg_id", link[0]);
            values.put("table_links_conv_jid", PEER);
            values.put("table_links_uri", link[1]);
            db.insert("table_links", null, values);
        }

        // An empty search returns every message in this chat that has a link, oldest first.
        assertEquals(Arrays.asList("l1", "l2"), ids(store.getSharedMessages(PEER, "", MediaFilterType.LINK)));
        // The search text is matched against the message text "text of l2", since neither link
        // contains it.
        assertEquals(Arrays.asList("l2"), ids(store.getSharedMessages(PEER, "of l2", MediaFilterType.LINK)));
        // A chat without links gives an empty list, not null.
        assertTrue(store.getSharedMessages("nobody", "", MediaFilterType.LINK).isEmpty());

        // a deleted message takes its link with it
        store.deleteMessage("l1");
        assertEquals(Arrays.asList("l2"), ids(store.getSharedMessages(PEER, "", MediaFilterType.LINK)));
    }

    @Test
    public void liveDurationsAreJoinedToTheirMediaMessages() {
        ZangiMessage image = message("i1", PEER, 1000, MessageType.IMAGE, true);
        LiveDuration duration = new LiveDuration(1234L, "i1");
        // Inserting the duration gives it a positive id before it is attached to the message.
        store.insertLiveDuration(duration);
        assertTrue(duration.getId() > 0);
        image.setLiveDuration(duration);
        store.insertMessage(image);
        store.insertMessage(message("t1", PEER, 2000, MessageType.TXT, true));

        // Only messages that have a live duration come back; the text message t1 has none.
        List<ZangiMessage> live = store.getLiveMessages();
        assertEquals(Arrays.asList("i1"), ids(live));
        // The joined duration carries the time and the message id it was stored with.
        assertEquals(1234L, live.get(0).getLiveDuration().getLiveDurationTime());
        assertEquals("i1", live.get(0).getLiveDuration().getMsgId());

        // null is ignored
        store.insertLiveDuration(null);
    }

    @Test
    public void unreadPreviewsNameTheMediaKindThroughTheFixedStringIds() {
        store.insertMessage(message("p1", PEER, 1000, MessageType.IMAGE, true));
        store.insertMessage(message("p2", PEER, 2000, MessageType.THUMB_VIDEO, true));
        ZangiMessage audioFile = message("p3", PEER, 3000, MessageType.FILE, true);
        // The file preview depends on the fileType in the message's JSON info: mp3 gives the audio
        // text and pdf gives the generic file text.
        audioFile.setMsgInfo("{\"fileName\":\"song.mp3\",\"fileType\":\"mp3\"}");
        store.insertMessage(audioFile);
        ZangiMessage otherFile = message("p4", PEER, 4000, MessageType.FILE, true);
        otherFile.setMsgInfo("{\"fileName\":\"notes.pdf\",\"fileType\":\"pdf\"}");
        store.insertMessage(otherFile);
        store.insertMessage(message("p5", PEER, 5000, MessageType.FILE, true));
        store.insertMessage(message("p6", PEER, 6000, MessageType.TXT, true));
        // The outgoing p7 is left out of the previews, so the six incoming messages fill the list.
        store.insertMessage(message("p7", PEER, 7000, MessageType.TXT, false));

        // newest first, at most six, incoming only; a file without its info has an empty preview
        assertEquals(Arrays.asList("text of p6", "", context.getString(AppResources.StringIds.file_message),
                        context.getString(AppResources.StringIds.audio_message),
                        context.getString(AppResources.StringIds.video_message),
                        context.getString(AppResources.StringIds.image_message)),
                store.getUnreadMessageTexts(PEER));
        // Checks that the image text resolves to the English "Photo", so the expectation above
        // compares real resource strings.
        assertEquals("Photo", context.getString(AppResources.StringIds.image_message));
        // A chat with no messages gives an empty list.
        assertTrue(store.getUnreadMessageTexts("nobody").isEmpty());
    }
}
