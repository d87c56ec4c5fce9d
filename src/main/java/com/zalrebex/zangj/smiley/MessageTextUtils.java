package com.zalrebex.zangj.smiley;

import android.content.Context;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.adapter.MessageStatusAdapter;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.transfer.AccountManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat list's texts: the line a group event or a deleted message shows, and the search over
 * chats, contacts and messages.
 */
public final class MessageTextUtils {

    private MessageTextUtils() {
    }

    /**
     * A group event (join, leave, avatar, name, kick) or a deleted message as a line of text. The
     * sender is the message's from, the member or the new name its msgInfo.
     */
    public static void setInfoMessageText(Context context, TextView textView, ZangiMessage message) {
        boolean mine = !message.isIncoming();
        String sender = MessageStatusAdapter.displayName(ContactUtils.toNumber(message.getFrom()));
        String info = message.getMsgInfo();
        boolean aboutMe = info != null && ContactUtils.toNumber(info).equals(ContactUtils.getUserIdentifier());
        String member = info == null ? "" : MessageStatusAdapter.displayName(ContactUtils.toNumber(info));
        String text;
        switch (message.getMsgTypeOrdinal()) {
            case 8:
                text = mine ? context.getString(R.string.member_you_added, member)
                        : aboutMe ? context.getString(R.string.member_added_you, sender)
                        : context.getString(R.string.member_added, sender, member);
                break;
            case 9:
                text = mine ? context.getString(R.string.member_you_left) : context.getString(R.string.member_left, sender);
                break;
            case 11:
                text = mine ? context.getString(R.string.you_changed_avatar) : context.getString(R.string.member_changed_avatar, sender);
                break;
            case 12:
                text = mine ? context.getString(R.string.you_changed_name, info)
                        : context.getString(R.string.member_changed_name, sender, info);
                break;
            case 13:
                text = mine ? context.getString(R.string.member_you_kicked, member)
                        : aboutMe ? context.getString(R.string.member_kicked_you, sender)
                        : context.getString(R.string.member_kicked, sender, member);
                break;
            default:
                text = mine ? context.getString(R.string.you_deleted_dessage) : context.getString(R.string.deleted_message);
        }
        textView.setText(text);
    }

    /**
     * The chats of the list (group chats in group mode, else all of them) whose name or number holds
     * the query; with a query, also the matching contacts and, outside forwarding, the messages.
     */
    public static List<Object> findMessages(String query, boolean groupMode, boolean forward) {
        AccountManager storage = ZangiEngine2.getInstance().getAccountManager();
        String key = query == null ? "" : query.toLowerCase();
        List<Object> results = new ArrayList<>();
        for (Conversation conversation : storage.getAllConversations()) {
            String name = conversation.getDisplayName();
            String number = conversation.getConversationJid();
            if ((!groupMode || conversation.isGroup()) && (key.isEmpty()
                    || (name != null && name.toLowerCase().contains(key)) || (number != null && number.contains(key)))) {
                results.add(conversation);
            }
        }
        if (!key.isEmpty()) {
            results.addAll(storage.searchContacts(query, 1, false));
            if (!forward) {
                results.addAll(storage.searchMessages(query));
            }
        }
        return results;
    }
}
