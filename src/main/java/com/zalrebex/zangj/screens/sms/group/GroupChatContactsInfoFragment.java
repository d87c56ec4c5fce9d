package com.zalrebex.zangj.screens.sms.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.adapter.MessageStatusAdapter;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.enums.ContactFilter;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupMember;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.images.ImageLoader;
import com.zalrebex.zangj.screens.sms.gallery.model.GalleryDestination;
import com.zalrebex.zangj.smiley.DialogHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A group chat's info: its title and its members, searchable by name, and the user's group
 * actions through the messaging service: rename, a picture chosen in the gallery, a member added
 * from the contacts who use the app, a member removed (a long press on the member) and leaving,
 * with or without the chat's history. The group is the stored conversation of
 * "com.zalrebex.zangj.CURRENT_CONVERSATION", else the one the intent carries
 * ("com.zalrebex.zangj.GET_GROUP_CHAT").
 */
public class GroupChatContactsInfoFragment extends Fragment {
    /** The request of the gallery that the group's picture is chosen in. */
    private static final int PICTURE_REQUEST = 4010;
    private EditText searchField;
    private Conversation conversation;
    private TextView title;
    private ListView list;
    private ArrayAdapter<Member> adapter;

    /** A row of the member list, found by the search under its name. */
    private static class Member {
        final GroupMember member;
        final String name;

        Member(GroupMember member) {
            this.member = member;
            this.name = MessageStatusAdapter.displayName(member.getMemberJid());
        }

        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the title, the actions and the search field scroll with the members, as the list's header
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(getActivity());
        layout.addView(title);
        addAction(layout, R.string.rename_group, v -> askName());
        addAction(layout, R.string.choose_photo, v -> BaseScreenFragment.getNavigator()
                .startGalleryForResult(this, GalleryDestination.SELECT_IMAGE_FOR_PROFILE, PICTURE_REQUEST, null));
        addAction(layout, R.string.add_member, v -> pickMember());
        addAction(layout, R.string.leave_group, v -> askLeave());
        searchField = new EditText(getActivity());
        searchField.setHint(R.string.search);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        list = new ListView(getActivity());
        list.setId(R.id.recycler_view);
        list.setOnItemLongClickListener((parent, view, position, id) -> askRemove((Member) parent.getItemAtPosition(position)));
        layout.addView(searchField);
        list.addHeaderView(layout, null, false);
        show();
        return list;
    }

    /** The group as it is stored now: its title and its members. */
    private void show() {
        String jid = getActivity().getIntent().getStringExtra("com.zalrebex.zangj.CURRENT_CONVERSATION");
        conversation = ZangiEngine2.getInstance().getAccountService().getConversation(jid);
        if (conversation == null || conversation.getGroupChat() == null) {
            conversation = (Conversation) getActivity().getIntent().getSerializableExtra("com.zalrebex.zangj.GET_GROUP_CHAT");
        }
        List<Member> members = new ArrayList<>();
        if (conversation != null && conversation.getGroupChat() != null) {
            for (GroupMember member : conversation.getGroupChat().getMembers()) {
                members.add(new Member(member));
            }
        }
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, members);
        list.setAdapter(adapter);
        if (isSearchOpen()) {
            adapter.getFilter().filter(searchField.getText());
        }
        title.setText(conversation != null ? conversation.getDisplayName() : "");
    }

    private void addAction(LinearLayout layout, int label, View.OnClickListener action) {
        TextView row = new TextView(getActivity());
        row.setText(label);
        row.setPadding(32, 32, 32, 32);
        row.setOnClickListener(action);
        layout.addView(row);
    }

    private void askName() {
        final EditText name = new EditText(getActivity());
        name.setText(conversation.getDisplayName());
        DialogHelper.createBuilder(getActivity()).setTitle(R.string.rename_group).setView(name)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    if (name.length() > 0) {
                        MessagingService.getInstance().onGroupRoomChanged(conversation, name.getText().toString());
                        show();
                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    /** The contacts' numbers that use the app and are not in the group yet, one to tap. */
    private void pickMember() {
        final List<String> jids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ZangiNumber number : ZangiEngine.getInstance().getContactStore().findNumbers(ContactFilter.ZANGI, "")) {
            String jid = ContactUtils.normalizeNumber(number.getNumber(), ContactUtils.getRegionCode(), false);
            if (jid != null && conversation.getGroupChat().findMember(jid) == null && !jids.contains(jid)) {
                jids.add(jid);
                names.add(number.getName() != null ? number.getName() : number.getNumber());
            }
        }
        DialogHelper.createBuilder(getActivity()).setTitle(R.string.add_member)
                .setItems(names.toArray(new String[0]), (dialog, which) -> {
                    MessagingService.getInstance().onGroupMemberJoined(conversation,
                            new GroupMember(jids.get(which), GroupMember.GroupMemberRole.GROUP_USER));
                    show();
                }).show();
    }

    /** Another member's row asks whether to remove the member; the user leaves the group instead. */
    private boolean askRemove(final Member row) {
        if (row.member.getMemberJid().equals(ContactUtils.getUserIdentifier())) {
            return false;
        }
        DialogHelper.createBuilder(getActivity()).setTitle(row.name)
                .setPositiveButton(R.string.remove_member, (dialog, which) -> {
                    MessagingService.getInstance().onGroupMemberKicked(conversation, row.member);
                    show();
                }).setNegativeButton(R.string.cancel, null).show();
        return true;
    }

    /** Leaving keeps the chat's history, or deletes it; the info closes. */
    private void askLeave() {
        DialogHelper.createBuilder(getActivity())
                .setItems(new String[]{getString(R.string.leave_group), getString(R.string.delete_history)}, (dialog, which) -> {
                    MessagingService.getInstance().onGroupLeave(conversation, which == 1);
                    getActivity().finish();
                }).show();
    }

    /** The chosen picture becomes the group's two pictures, which the messaging service uploads. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String picture = data != null ? data.getStringExtra("com.zalrebex.zangj.PHOTO_URI") : null;
        if (requestCode != PICTURE_REQUEST || resultCode != Activity.RESULT_OK || picture == null) {
            return;
        }
        File folder = new File(StoragePaths.GROUP_IMAGES_DIR, conversation.getGroupChat().getUid());
        try {
            FileUtils.copyFile(getActivity(), picture, new File(folder, "avatar.png").getPath());
            FileUtils.copyFile(getActivity(), picture, new File(folder, "image.png").getPath());
            ImageLoader.getInstance().clearRoomAvatar(conversation.getGroupChat().getUid()); // the lists draw the new one
            MessagingService.getInstance().onGroupAvatarChanged(conversation, false);
        } catch (IOException e) {
            Logger.error(getClass().getSimpleName(), "picture " + picture + " not copied", e);
        }
    }

    public boolean isSearchOpen() {
        return searchField != null && searchField.length() > 0;
    }

    public void closeSearch() {
        searchField.setText("");
    }
}
