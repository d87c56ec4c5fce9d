/*
 * Shows a contact, or a recent entry's number, as rows built in code. updateView rebuilds every
 * row and is called through the ContactInfoFragmentInt interface and on each avatar broadcast. The
 * target number is the first stored number flagged as an app user, or else the first number shown.
 * jid is target's normalized form. offeredActions picks the action rows and perform carries them
 * out. Both receivers are registered only between onResume and onPause.
 */
package com.zalrebex.zangj.screens.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangj.ContactsManager;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.calls.CallUtils;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.PhoneContacts;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.core.model.recent.RecentConversation;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupChat;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.ScreenHolder;
import com.zalrebex.zangj.screens.SharedMediaFragmentActivity;
import com.zalrebex.zangj.screens.a.ContactInfoFragmentInt;
import com.zalrebex.zangj.screens.b.ContactInfoFragmentPr;
import com.zalrebex.zangj.screens.sms.ScreenChooseBackground;
import com.zalrebex.zangj.smiley.DialogHelper;
import com.zalrebex.zangj.types.ContactActionType;

import java.util.ArrayList;
import java.util.List;

/**
 * The selected contact (or the recent entry's number): its name and numbers, where a number opens
 * the contact menu (call, video call, message, call-out, callback, copy); then the contact's actions
 * (ContactActionType: the app's calls, message, chat background and group for a user of the app,
 * an invitation for another) and its shared media.
 */
public class ChatFragment extends BaseScreenFragment implements ContactInfoFragmentInt {

    /** The label of each ContactActionType, by ordinal. */
    private static final int[] ACTION_LABELS = {R.string.call_from_message, R.string.video_call, R.string.message_from_message,
            R.string.call_out, R.string.call_back_from_message, R.string.chat_background, R.string.add_to_favorites,
            R.string.invite_btn, R.string.create_group};

    /**
     * The layout is null until onCreateView runs, and updateView returns early while it is.
     */
    private LinearLayout layout;
    private ContactInfoFragmentPr presenter;
    /** The number that the actions act on (the contact's number that uses the app, if any), and its jid. */
    private String target;
    /**
     * This is null when target does not normalize.
     */
    private String jid;
    /** The contact's numbers as the contact store keeps them (a recent entry's number has none): they become favourites. */
    private List<ZangiNumber> storedNumbers = new ArrayList<>();

    /** The menu's callback (CallUtils.callBack's broadcast) is requested as the dialer requests one. */
    private final BroadcastReceiver callBackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A callback broadcast takes the same path as the menu's CALL_BACK action.
            makeCallBack(intent.getStringExtra("com.zalrebex.zangj.CALL_PHONE_NUMBER"), null, null);
        }
    };

    /** An avatar that has been downloaded (the fetched profile's) is shown. */
    private final BroadcastReceiver avatarReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The whole view is rebuilt, not just the avatar.
            updateView(true);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts sent while the screen is
        // paused are missed. The pairing must stay balanced because unregistering a receiver that
        // is not registered throws.
        getActivity().registerReceiver(callBackReceiver, new IntentFilter(FeatureFlags.CALL_BACK_CALL_OUT_RECEIVER));
        getActivity().registerReceiver(avatarReceiver, new IntentFilter("com.zalrebex.zangj.PROFILE_PICTURE_INTENT"));
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(callBackReceiver);
        getActivity().unregisterReceiver(avatarReceiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // Being clickable, the layout consumes touches so they don't fall through to views beneath
        // it, and the white background hides those views.
        layout.setClickable(true);
        layout.setBackgroundColor(0xFFFFFFFF);
        presenter = new ContactInfoFragmentPr(this);
        return layout;
    }

    @Override
    public void updateView(boolean isUpdateAvatar) {
        // This runs before the view exists or after the fragment is detached, so it must check
        // both.
        if (layout == null || getActivity() == null) {
            return;
        }
        // Rows, numbers, storedNumbers and target are reset so that each call rebuilds everything
        // from the current data.
        layout.removeAllViews();
        List<String> numbers = new ArrayList<>();
        storedNumbers = new ArrayList<>();
        target = null;
        ImageView avatar = new ImageView(getActivity());
        layout.addView(avatar);
        // The name row starts empty; loadContactAvatar fills it in.
        TextView name = addRow(null, null);
        ZangiContact contact = ContactsManager.Instance.getContact();
        if (contact != null) {
            // the phone book's photo, else the avatar of the contact's stored profile, else the initials
            PhoneContacts.refreshContactProfile(contact);
            loadContactAvatar(contact, avatar, null, null, name, null, R.drawable.default_contact_avatar_big, true);
            // These are the numbers shown, from the contact itself. storedNumbers, read below from
            // the contact store, decide the target and the favourites instead.
            if (contact.getNumbers() != null) {
                for (ZangiNumber number : contact.getNumbers()) {
                    addRow(number.getNumber(), number.getNumber());
                    numbers.add(number.getNumber());
                }
            }
            ZangiContact stored = ZangiEngine.getInstance().getContactStore().getContactByExtId(contact.getExtId());
            if (stored != null) {
                storedNumbers = stored.getNumbers();
            }
            for (ZangiNumber number : storedNumbers) {
                // Only the first number flagged as an app user becomes the target.
                if (target == null && number.isZangi()) {
                    target = number.getNumber();
                }
            }
        } else {
            RecentConversation recent = ContactsManager.Instance.getRecentConversation();
            if (recent != null) {
                // the profile that the presenter fetched for the number: its name and its avatar
                loadContactAvatar(null, avatar, null, null, name, recent.getDisplayNumber(), R.drawable.default_contact_avatar_big, true);
                // The display number is shown, but the menu and the actions use the raw number.
                addRow(recent.getDisplayNumber(), recent.getNumber());
                numbers.add(recent.getNumber());
            }
        }
        // With no number, neither action rows nor shared media rows are added.
        if (numbers.isEmpty()) {
            return;
        }
        // For a contact with no flagged stored number, appUser is false and target is its first
        // shown number. For a recent entry, target is its number, and appUser turns true only if
        // the store finds that number's jid. The store lookup is skipped for contacts.
        boolean appUser = target != null;
        target = appUser ? target : numbers.get(0);
        jid = ContactUtils.normalizeNumber(target, ContactUtils.getRegionCode(), false);
        appUser |= contact == null && jid != null && ZangiEngine.getInstance().getContactStore().findZangiNumber(jid) != null;
        for (ContactActionType action : offeredActions(appUser)) {
            // Labels are looked up by ordinal. Each lambda captures its own action, since the loop
            // variable is new on every pass.
            addRow(getString(ACTION_LABELS[action.ordinal()]), null).setOnClickListener(v -> perform(action));
        }
        // The shared media screen gets the jid of every number that normalizes; numbers that don't
        // normalize are dropped.
        final List<String> jids = new ArrayList<>();
        for (String number : numbers) {
            String numberJid = ContactUtils.normalizeNumber(number, ContactUtils.getRegionCode(), false);
            if (numberJid != null) {
                jids.add(numberJid);
            }
        }
        addRow(getString(R.string.shared_media_text), null).setOnClickListener(v -> startActivity(new Intent(getActivity(), SharedMediaFragmentActivity.class)
                .putExtra(FeatureFlags.USER_PHONE_NUMBER_FOR_MEDIA, jids.toArray(new String[0]))));
    }

    /** Free calls, messages, a chat background and groups are for users of the app; others are invited. */
    private List<ContactActionType> offeredActions(boolean appUser) {
        // The order here is the order of the rows. With all flags on, an app user with one
        // non-favourite number gets free call, video call, message, call-out, callback,
        // background, favourites and create group. A non-user gets call-out, callback, favourites
        // and invite.
        List<ContactActionType> actions = new ArrayList<>();
        if (appUser) {
            actions.add(ContactActionType.FREE_CALL);
            if (FeatureFlags.VIDEO_CALL_ENABLED) {
                actions.add(ContactActionType.FREE_VIDEO_CALL);
            }
            actions.add(ContactActionType.MESSAGE);
        }
        if (FeatureFlags.CALL_OUT_ENABLED) {
            actions.add(ContactActionType.CALL_OUT);
        }
        if (FeatureFlags.CALL_BACK_ENABLED) {
            actions.add(ContactActionType.CALL_BACK);
        }
        if (appUser) {
            actions.add(ContactActionType.CHAT_BACKGROUND);
        }
        // favorite starts true, so with no stored numbers (a recent entry) the favourites action
        // is never offered. A single non-favourite number is enough to offer it.
        boolean favorite = true;
        for (ZangiNumber number : storedNumbers) {
            favorite &= number.isFavorite();
        }
        if (!favorite) {
            actions.add(ContactActionType.ADD_TO_FAVORITE);
        }
        actions.add(appUser ? ContactActionType.CREATE_GROUP : ContactActionType.INVITE);
        return actions;
    }

    private void perform(ContactActionType action) {
        // Each case number is the value the SwitchMaps table holds for the action, not its
        // ordinal. An action whose value matches no case does nothing.
        switch (SwitchMaps.$SwitchMap$com$beint$zangj$types$ContactActionType[action.ordinal()]) {
            case 1:
                // The last argument is false here and true in case 2; it is the only difference
                // between the voice call and the video call.
                CallUtils.dispatchCall(getActivity(), target, "com.zalrebex.zangj.MAKE_CALL_RECIVER", "com.zalrebex.zangj.VIDEO_CALL", false);
                break;
            case 2:
                CallUtils.dispatchCall(getActivity(), target, "com.zalrebex.zangj.MAKE_CALL_RECIVER", "com.zalrebex.zangj.VIDEO_CALL", true);
                break;
            case 3:
                CallUtils.openMessage(getActivity(), target);
                break;
            case 4:
                CallUtils.callOut(getActivity(), target);
                break;
            case 5:
                makeCallBack(target, null, null);
                break;
            case 6:
                // The chat background is stored per jid, so a target that does not normalize
                // passes null.
                startActivity(new Intent(getActivity(), ScreenChooseBackground.class).putExtra(FeatureFlags.USER_INDIVIDUAL_BACKGROUND, jid));
                break;
            case 7:
                // Every stored number is made a favourite, and the rebuild then drops the
                // favourites row.
                for (ZangiNumber number : storedNumbers) {
                    MultiSelectContactsFragment.setNumberFavorite(number, true);
                }
                updateView(false);
                break;
            case 8:
                inviteBySms(target);
                break;
            case 9:
                askGroupName();
                break;
        }
    }

    /** A group of the user and this contact under the name that the user gives; its chat opens. */
    private void askGroupName() {
        final EditText name = new EditText(getActivity());
        name.setHint(R.string.create_group);
        DialogHelper.createBuilder(getActivity()).setTitle(R.string.create_group).setView(name)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    // An empty name does nothing; the dialog still closes and no group is made.
                    if (name.length() == 0) {
                        return;
                    }
                    GroupChat group = new GroupChat();
                    // The uid comes from the clock, so two groups made in the same millisecond
                    // would share one.
                    group.setUid("gid" + System.currentTimeMillis());
                    group.setTitle(name.getText().toString());
                    group.addMember(new GroupMember(ContactUtils.getUserIdentifier(), GroupMember.GroupMemberRole.GROUP_USER));
                    group.addMember(new GroupMember(jid, GroupMember.GroupMemberRole.GROUP_USER));
                    Conversation conversation = new Conversation();
                    conversation.setConversationJid(group.getUid());
                    conversation.setGroup(true);
                    conversation.setGroupChat(group);
                    // The messaging service is told about the new conversation before its chat is
                    // opened by uid.
                    MessagingService.getInstance().onGroupCreated(conversation);
                    ScreenHolder.ChatNavigator.openChat(group.getUid());
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Adds a row to the layout and returns it so callers can attach their own listener. A non-null
     * number makes a tap open that number's menu. Callers that attach their own listener pass
     * null, since a second setOnClickListener replaces the first.
     */
    private TextView addRow(String text, final String number) {
        TextView row = new TextView(getActivity());
        row.setText(text);
        // Padding is in raw pixels, not dp.
        row.setPadding(32, 32, 32, 32);
        if (number != null) {
            row.setOnClickListener(v -> CallUtils.showContactMenu(number, getActivity()));
        }
        layout.addView(row);
        return row;
    }
}
