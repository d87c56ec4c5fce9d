package com.zalrebex.zangj.core.model.sms;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A group chat: its uid (the room's uid), its name and title, its members and the events that the
 * server has not confirmed yet (pending until cleared).
 */
public class GroupChat implements Serializable {

    public enum GroupChatEvent {
        INFO_NEEDED,
        GROUP_CREATED,
        MEMBER_ADDED,
        MEMBER_REMOVED,
        NAME_CHANGED,
        AVATAR_CHANGED
    }

    private Long id;
    private String uid;
    private String name;
    private String title;
    private Long avatarVersion;
    private final List<GroupMember> members = new ArrayList<>();
    private final Set<GroupChatEvent> pendingEvents = new LinkedHashSet<>();

    public GroupChat() {
    }

    public GroupChat(ZangiGroupChatJson json) {
        this.uid = json.getRoomUid();
        this.title = json.getTitle();
    }

    public static ZangiGroupChatJson toGroupJson(GroupChat groupChat) {
        ZangiGroupChatJson json = new ZangiGroupChatJson();
        json.setRoomUid(groupChat.getRoomUid());
        json.setTitle(groupChat.getTitle());
        return json;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getGroupUid() {
        return uid;
    }

    public String getRoomUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getAvatarVersion() {
        return avatarVersion;
    }

    public void setAvatarVersion(Long avatarVersion) {
        this.avatarVersion = avatarVersion;
    }

    public List<GroupMember> getMembers() {
        return members;
    }

    /** A member whose jid is already in the group is not added twice. */
    public void addMember(GroupMember member) {
        if (findMember(member.getJid()) == null) {
            members.add(member);
        }
    }

    /** Removes the member with the same jid. */
    public void removeMember(GroupMember member) {
        GroupMember found = findMember(member.getJid());
        if (found != null) {
            members.remove(found);
        }
    }

    /** The member of that jid, null when none is. */
    public GroupMember findMember(String jid) {
        for (GroupMember m : members) {
            if (m.getJid() == null ? jid == null : m.getJid().equals(jid)) {
                return m;
            }
        }
        return null;
    }

    public void setEvent(GroupChatEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.add(event);
        }
    }

    public void clearEvent(GroupChatEvent event) {
        synchronized (pendingEvents) {
            pendingEvents.remove(event);
        }
    }

    /** A copy, in the order the events were set, so that events can be cleared while it is walked. */
    public List<GroupChatEvent> getPendingEvents() {
        synchronized (pendingEvents) {
            return new ArrayList<>(pendingEvents);
        }
    }
}
