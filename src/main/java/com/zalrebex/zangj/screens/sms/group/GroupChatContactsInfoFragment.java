package com.zalrebex.zangj.screens.sms.group;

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
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.adapter.MessageStatusAdapter;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.GroupMember;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat's info: its title and its members, searchable by name. The group is the stored
 * conversation of "com.zalrebex.zangj.CURRENT_CONVERSATION", else the one the intent carries
 * ("com.zalrebex.zangj.GET_GROUP_CHAT").
 */
public class GroupChatContactsInfoFragment extends Fragment {
    private EditText searchField;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String jid = getActivity().getIntent().getStringExtra("com.zalrebex.zangj.CURRENT_CONVERSATION");
        Conversation conversation = ZangiEngine2.getInstance().getAccountService().getConversation(jid);
        if (conversation == null || conversation.getGroupChat() == null) {
            conversation = (Conversation) getActivity().getIntent().getSerializableExtra("com.zalrebex.zangj.GET_GROUP_CHAT");
        }
        List<String> members = new ArrayList<>();
        if (conversation != null && conversation.getGroupChat() != null) {
            for (GroupMember member : conversation.getGroupChat().getMembers()) {
                members.add(MessageStatusAdapter.displayName(member.getMemberJid()));
            }
        }
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getActivity());
        title.setText(conversation != null ? conversation.getDisplayName() : "");
        searchField = new EditText(getActivity());
        searchField.setHint(R.string.search);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, members);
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
        ListView list = new ListView(getActivity());
        list.setId(R.id.recycler_view);
        list.setAdapter(adapter);
        layout.addView(title);
        layout.addView(searchField);
        layout.addView(list);
        return layout;
    }

    public boolean isSearchOpen() {
        return searchField != null && searchField.length() > 0;
    }

    public void closeSearch() {
        searchField.setText("");
    }
}
