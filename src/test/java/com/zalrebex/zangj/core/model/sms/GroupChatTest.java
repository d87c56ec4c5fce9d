/*
 * Exercises GroupChat's member list and pending-event list, both of which keep a single entry for
 * each jid or event.
 */
package com.zalrebex.zangj.core.model.sms;

import static org.junit.Assert.assertEquals;

import com.zalrebex.zangj.core.model.sms.GroupChat.GroupChatEvent;
import com.zalrebex.zangj.core.model.sms.GroupMember.GroupMemberRole;

import org.junit.Test;

import java.util.Arrays;

public class GroupChatTest {

    @Test
    public void membersAreMatchedByJid() {
        GroupChat group = new GroupChat();
        group.addMember(new GroupMember("111", GroupMemberRole.GROUP_USER));
        // A second member with the same jid leaves one entry, so three adds give a count of 2.
        group.addMember(new GroupMember("111", GroupMemberRole.GROUP_USER));
        group.addMember(new GroupMember("222", GroupMemberRole.GROUP_USER));
        assertEquals(2, group.getMembers().size());

        // A new object with jid 111 removes the stored member, so matching is by jid and not by
        // reference.
        group.removeMember(new GroupMember("111", GroupMemberRole.GROUP_USER));
        assertEquals(1, group.getMembers().size());
        assertEquals("222", group.getMembers().get(0).getJid());
    }

    @Test
    public void pendingEventsStayUntilClearedAndCanBeClearedWhileWalked() {
        GroupChat group = new GroupChat();
        group.setEvent(GroupChatEvent.GROUP_CREATED);
        group.setEvent(GroupChatEvent.NAME_CHANGED);
        // Setting GROUP_CREATED again keeps its first place, so the list holds each event once, in
        // the order first set.
        group.setEvent(GroupChatEvent.GROUP_CREATED);
        assertEquals(Arrays.asList(GroupChatEvent.GROUP_CREATED, GroupChatEvent.NAME_CHANGED), group.getPendingEvents());

        // Events are cleared while the returned list is being walked; the test passes only if this
        // raises no ConcurrentModificationException and leaves nothing pending.
        for (GroupChatEvent event : group.getPendingEvents()) {
            group.clearEvent(event);
        }
        assertEquals(0, group.getPendingEvents().size());
    }
}
