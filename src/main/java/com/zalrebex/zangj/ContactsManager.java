/*
 * Keeps the app's current contact, conversation and recent-list selection in static fields, so
 * every screen that reads them sees the same values. Callers go through the single Instance
 * object, whose methods forward to the static accessors or write the fields directly; several of
 * its methods are different names for the same write. resetContactManager, which resetSelection
 * and onBackStackPopped also use, puts the selection back to its empty state.
 */
package com.zalrebex.zangj;

import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.recent.RecentConversation;
import com.zalrebex.zangj.core.model.recent.ZangiRecentGroup;
import com.zalrebex.zangj.core.model.sms.Conversation;

public final class ContactsManager {
    /**
     * The only Instance object: its constructor is private, so code outside ContactsManager
     * reaches the shared state through this field.
     */
    public static final Instance Instance = new Instance();
    private static ZangiContact currentContact;
    /**
     * Non-null only after an id is set through setZangiCurrentContactId, setExtId or
     * setContactExtId; shouldReloadContact reports exactly that.
     */
    private static Long currentContactId = null;
    private static Conversation currentConversation;
    private static String currentConversationJid;
    private static ZangiRecentGroup recentGroup;
    /**
     * Set by setRecentInfo and setFromRecent; resetContactManager puts it back to false.
     */
    private static boolean isRecentInfo = false;
    /**
     * Has no static accessor; the Instance methods read and write it directly, and both setRecent
     * and the RecentConversation overload of setCurrentConversation store here.
     */
    private static RecentConversation recentConversation;
    private static boolean groupMode = false;
    private static boolean selectionEnabled = true;
    private static boolean contactInfoVisible = false;

    public static final ZangiContact getCurrentContact() {
        return currentContact;
    }

    public static final void setCurrentContact(ZangiContact contact) {
        currentContact = contact;
    }

    public static final void setCurrentContactId(Long contactId) {
        currentContactId = contactId;
    }

    public static final void setCurrentConversation(Conversation conversation) {
        currentConversation = conversation;
    }

    public static final Conversation getCurrentConversation() {
        return currentConversation;
    }

    public static final void setCurrentConversationJid(String jid) {
        currentConversationJid = jid;
    }

    public static final void setRecentGroup(ZangiRecentGroup group) {
        recentGroup = group;
    }

    public static final ZangiRecentGroup getRecentGroup() {
        return recentGroup;
    }

    public static final boolean isRecentInfo() {
        return isRecentInfo;
    }

    public static final void setRecentInfo(boolean recentInfo) {
        isRecentInfo = recentInfo;
    }

    /**
     * Holds no state of its own, so a change made through it is seen by every other caller.
     */
    public static final class Instance {
        public final ZangiContact getZangiCurrentContact() {
            return ContactsManager.getCurrentContact();
        }

        public final void setZangiCurrentContact(ZangiContact contact) {
            ContactsManager.setCurrentContact(contact);
        }

        public final void setZangiCurrentContactId(Long contactId) {
            ContactsManager.setCurrentContactId(contactId);
        }

        public final Conversation getZangiCurrentConversation() {
            return ContactsManager.getCurrentConversation();
        }

        public final void setZangiCurrentConversation(Conversation conversation) {
            ContactsManager.setCurrentConversation(conversation);
        }

        public final ZangiRecentGroup getZangiRecentGroup() {
            return ContactsManager.getRecentGroup();
        }

        public final void setZangiRecentGroup(ZangiRecentGroup group) {
            ContactsManager.setRecentGroup(group);
        }

        public final boolean isRecentInfo() {
            return ContactsManager.isRecentInfo();
        }

        public final void setRecentInfo(boolean recentInfo) {
            ContactsManager.setRecentInfo(recentInfo);
        }

        public final void setZangiCurrentConversationJid(String jid) {
            ContactsManager.setCurrentConversationJid(jid);
        }

        /**
         * Clears the contact, contact id, conversation, conversation jid, recent group and recent
         * conversation, and sets the recent flag to false, so shouldReloadContact returns false
         * afterwards; groupMode, selectionEnabled and contactInfoVisible keep their values.
         */
        public final void resetContactManager() {
            this.setZangiCurrentContact((ZangiContact)null);
            this.setZangiCurrentContactId((Long)null);
            this.setZangiCurrentConversation((Conversation)null);
            this.setZangiCurrentConversationJid((String)null);
            this.setZangiRecentGroup((ZangiRecentGroup)null);
            this.setRecentInfo(false);
            recentConversation = null;
        }

        public final ZangiContact getContact() {
            return ContactsManager.getCurrentContact();
        }

        public final void setContact(ZangiContact contact) {
            ContactsManager.setCurrentContact(contact);
        }

        /**
         * Same write as setZangiCurrentContact and setContact; all three names replace
         * currentContact.
         */
        public final void setCurrentContact(ZangiContact contact) {
            ContactsManager.setCurrentContact(contact);
        }

        public final void setExtId(Long extId) {
            ContactsManager.setCurrentContactId(extId);
        }

        /**
         * Same as setExtId and setZangiCurrentContactId: the id lands in currentContactId.
         */
        public final void setContactExtId(Long extId) {
            ContactsManager.setCurrentContactId(extId);
        }

        /**
         * A contact picked by its external id is looked up again by that id before it is shown.
         */
        public final boolean shouldReloadContact() {
            return currentContactId != null;
        }

        public final RecentConversation getRecentConversation() {
            return recentConversation;
        }

        public final void setRecent(RecentConversation recent) {
            recentConversation = recent;
        }

        /**
         * This overload takes a RecentConversation and so stores it in recentConversation, while
         * setConversation is the one that replaces currentConversation.
         */
        public final void setCurrentConversation(RecentConversation recent) {
            recentConversation = recent;
        }

        public final void setConversation(Conversation conversation) {
            ContactsManager.setCurrentConversation(conversation);
        }

        /**
         * Clears only the conversation and its jid; the contact, recent group and flags are left
         * for resetContactManager.
         */
        public final void clearCurrentConversation() {
            ContactsManager.setCurrentConversation(null);
            ContactsManager.setCurrentConversationJid(null);
        }

        public final void setFromRecent(boolean fromRecent) {
            ContactsManager.setRecentInfo(fromRecent);
        }

        public final void setGroupMode(boolean isGroupMode) {
            groupMode = isGroupMode;
        }

        public final void setSelectionEnabled(boolean enabled) {
            selectionEnabled = enabled;
        }

        public final void setContactInfoVisible(boolean visible) {
            contactInfoVisible = visible;
        }

        /**
         * The selected contact's screen was closed: nothing stays selected.
         */
        public final void resetSelection() {
            resetContactManager();
        }

        /**
         * Clears the selection the same way as resetSelection, through resetContactManager.
         */
        public final void onBackStackPopped() {
            resetContactManager();
        }

        private Instance() {
        }
    }
}
