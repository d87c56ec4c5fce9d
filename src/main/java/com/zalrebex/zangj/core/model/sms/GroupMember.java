/*
 * Represents one member row of a group chat, built either from a jid and role or from a database
 * Cursor that reads fixed m_ column names. The role is kept as an int, the enum's ordinal, so the
 * order of GroupMemberRole constants fixes the stored values. Several getters are aliases: getJid
 * and getIdentifier return memberJid, getRoleOrdinal returns memberRole, and setGroupUid writes
 * chatUid.
 */
package com.zalrebex.zangj.core.model.sms;

import android.database.Cursor;

import java.io.Serializable;

/** A member of a group chat, a row of t_chat_members; its role is stored as the role's ordinal. */
public class GroupMember implements Serializable {

    /**
     * Stored as ordinals, GROUP_USER as 0 and KICKED_USER as 1, so reordering or inserting
     * constants changes what stored rows mean.
     */
    public enum GroupMemberRole {
        GROUP_USER,
        KICKED_USER
    }

    private long id;
    private String chatJid;
    private Long groupId;
    private String chatUid;
    private int memberRole;
    private String memberJid;

    public GroupMember() {
    }

    public GroupMember(String memberJid, GroupMemberRole role) {
        this.memberJid = memberJid;
        // Keeps only the ordinal; e.g. KICKED_USER is stored as 1.
        this.memberRole = role.ordinal();
    }

    public GroupMember(Cursor c) {
        // getColumnIndex returns -1 for a column the cursor lacks, so the query must select all
        // six m_ columns read here.
        id = c.getLong(c.getColumnIndex("m_id"));
        chatJid = c.getString(c.getColumnIndex("m_chatjid"));
        // getLong returns a primitive that is autoboxed, so groupId read from a cursor is never
        // null.
        groupId = c.getLong(c.getColumnIndex("m_member_group_id"));
        chatUid = c.getString(c.getColumnIndex("m_member_chat_uid"));
        memberRole = c.getInt(c.getColumnIndex("m_memberrole"));
        memberJid = c.getString(c.getColumnIndex("m_memberjid"));
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getChatJid() {
        return chatJid;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    /** The uid of the group the member is in. */
    public String getChatUid() {
        return chatUid;
    }

    public void setChatUid(String chatUid) {
        this.chatUid = chatUid;
    }

    public void setGroupUid(String groupUid) {
        setChatUid(groupUid);
    }

    public int getMemberRole() {
        return memberRole;
    }

    public int getRoleOrdinal() {
        return memberRole;
    }

    public String getMemberJid() {
        return memberJid;
    }

    public String getJid() {
        return memberJid;
    }

    public String getIdentifier() {
        return memberJid;
    }
}
