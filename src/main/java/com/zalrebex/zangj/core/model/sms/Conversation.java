/*
 * Models a chat row: its id, jid, uid, own name and number, the linked contact and mute settings,
 * the group or secret GroupChat, the last message, draft, unread count, pin state and several view
 * flags. getDisplayName picks what to show by falling from group title to contact name to chat
 * name to number. Several getters are aliases reading the same field under another name, such as
 * getConversationId for id and getRoomName for name. As a TypedObject it reports CHAT_CONTACTS.
 */
package com.zalrebex.zangj.core.model.sms;

import com.zalrebex.zangj.core.contacts.TypedObject;
import com.zalrebex.zangj.core.enums.ObjectType;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.settings.ChatSettings;

/**
 * A chat, a row of t_conversation: one contact's number, or a group (its GroupChat), with the last
 * message, the unread count, the draft, the pin and the chat's background. Serializable to travel
 * in an Intent; the contact and the mute settings are looked up again on the other side.
 */
public class Conversation extends ZangiConversation implements TypedObject {

    /**
     * Boxed, so a chat that has not been stored yet has a null id; getConversationId returns this
     * same field.
     */
    private Long id;
    private String jid;
    private String uid;
    private String name;
    private String number;
    private String displayNumber;
    private Long contactExtId;
    /**
     * Transient, so after a serialized copy is read back both are null, and getDisplayName skips
     * the contact name until setContact is called again.
     */
    private transient ZangiContact contact;
    private transient ChatSettings conversationSettings;
    private GroupChat groupChat;
    private GroupChat secretChat;
    private ZangiMessage lastMessage;
    private long lastUpdateTime;
    private String draft;
    private int unreadCount;
    private boolean group;
    private boolean personal;
    private boolean systemConversation;
    private boolean pinned;
    private long pinOrder;
    private boolean invitation;
    /**
     * Starts true, unlike the other flags, so a newly built chat is visible by default.
     */
    private boolean visible = true;
    private boolean opened;
    private boolean read;
    private boolean selected;
    private boolean forwarded;

    /** The row id (c_conversation_id). */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getConversationId() {
        return id;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    /**
     * Alias of getJid; setConversationJid writes the same field as setJid.
     */
    public String getConversationJid() {
        return jid;
    }

    public void setConversationJid(String jid) {
        this.jid = jid;
    }

    /** The chat's own name: the group's room name, or the name of a chat with no contact. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoomName() {
        return name;
    }

    /** The group's title, else the contact's name, else the chat's name, else its number. */
    public String getDisplayName() {
        // The group title wins only when the group flag is set and a titled GroupChat is present;
        // e.g. group=true with title "Team" returns "Team" even when a contact is linked.
        if (group && groupChat != null && groupChat.getTitle() != null) {
            return groupChat.getTitle();
        }
        if (contact != null && contact.getName() != null) {
            return contact.getName();
        }
        if (name != null) {
            return name;
        }
        // Last resort is the display number, or the raw number when that is null; e.g. name,
        // contact and displayNumber all null with number "123" gives "123", and it returns null if
        // number is null too.
        return displayNumber != null ? displayNumber : number;
    }

    /**
     * Returns the display number as it is, with no fallback to number, unlike getDisplayName.
     */
    public String getSubtitle() {
        return displayNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void setDisplayNumber(String displayNumber) {
        this.displayNumber = displayNumber;
    }

    public void setContact(ZangiContact contact) {
        this.contact = contact;
        // A null contact leaves the stored contactExtId unchanged, so clearing the contact does
        // not clear the id.
        if (contact != null) {
            contactExtId = contact.getExtId();
        }
    }

    /** A one-to-one chat with the contact's number, stored under the bare number as its jid. */
    public void setContact(ZangiContact contact, String number) {
        // Calls the one-argument form first so contactExtId is copied, then writes the same value
        // into number, jid and displayNumber; e.g. "123" makes getNumber, getJid and
        // getDisplayNumber all return "123".
        setContact(contact);
        setNumber(number);
        setJid(number);
        setDisplayNumber(number);
    }

    /**
     * Alias of the two-argument setContact, with the same effects.
     */
    public void setContactAndNumber(ZangiContact contact, String number) {
        setContact(contact, number);
    }

    public void setContactExtId(Long contactExtId) {
        this.contactExtId = contactExtId;
    }

    public ChatSettings getConversationSettings() {
        return conversationSettings;
    }

    public void setConversationSettings(ChatSettings conversationSettings) {
        this.conversationSettings = conversationSettings;
    }

    public GroupChat getGroupChat() {
        return groupChat;
    }

    public void setGroupChat(GroupChat groupChat) {
        this.groupChat = groupChat;
    }

    /**
     * Returns the GroupChat object, not the flag; isGroup gives the boolean.
     */
    public GroupChat getGroup() {
        return groupChat;
    }

    public GroupChat getSecretChat() {
        return secretChat;
    }

    /**
     * Secret depends only on whether a secret GroupChat is present, not on the group flag.
     */
    public boolean isSecret() {
        return secretChat != null;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public ZangiMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ZangiMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public ZangiMessage getMessage() {
        return lastMessage;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    /** A chat with one's own number. */
    public boolean isPersonal() {
        return personal;
    }

    public void setPersonal(boolean personal) {
        this.personal = personal;
    }

    /**
     * Alias of isPersonal, reading the same field.
     */
    public boolean isSelfChat() {
        return personal;
    }

    public boolean isSystemConversation() {
        return systemConversation;
    }

    public void setSystemConversation(boolean systemConversation) {
        this.systemConversation = systemConversation;
    }

    public boolean isSystemChat() {
        return systemConversation;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public long getPinOrder() {
        return pinOrder;
    }

    public void setPinOrder(long pinOrder) {
        this.pinOrder = pinOrder;
    }

    public boolean isInvitation() {
        return invitation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setForwarded(boolean forwarded) {
        this.forwarded = forwarded;
    }

    @Override
    public ObjectType getType() {
        // Reports CHAT_CONTACTS, so typed lists can tell chats apart from ZangiContact entries.
        return ObjectType.CHAT_CONTACTS;
    }
}
