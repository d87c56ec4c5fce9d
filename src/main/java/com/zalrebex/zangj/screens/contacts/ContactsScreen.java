package com.zalrebex.zangj.screens.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.listeners.SelectionListener;
import com.zalrebex.zangj.screens.BaseScreenFragment;

/**
 * The contacts tab: the contact list. In FORWARD_SCREEN mode a tap hands the contact's external
 * id to the selection listener instead of opening the contact; opened with FOR_WHICH_SCREEN =
 * SINGLE_CHAT (a new chat), a tap opens the chat with the contact.
 */
public class ContactsScreen extends BaseScreenFragment {

    public enum ChatMode {SINGLE_CHAT}

    public enum Mode {CONTACTS_TAB, FORWARD_SCREEN}

    private Mode mode = Mode.CONTACTS_TAB;
    private SelectionListener selectionListener;
    private ContactsListFragment listFragment;

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setMode(Mode mode, Object data) {
        this.mode = mode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setId(R.id.main_layout_general);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listFragment = new ContactsListFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.main_layout_general, listFragment).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The list's own views exist from here on.
        if (mode == Mode.FORWARD_SCREEN) {
            listFragment.getListView().setOnItemClickListener((parent, row, position, id) -> {
                if (selectionListener != null) {
                    selectionListener.onSelected(((ZangiContact) listFragment.getListAdapter().getItem(position)).getExtId());
                }
            });
        } else if (getActivity().getIntent().getSerializableExtra("FOR_WHICH_SCREEN") == ChatMode.SINGLE_CHAT) {
            listFragment.getListView().setOnItemClickListener((parent, row, position, id) ->
                    startContactChat((ZangiContact) listFragment.getListAdapter().getItem(position)));
        }
    }

    /** The contact list has no edit mode of its own. */
    public boolean isInEditMode() {
        return false;
    }

    public boolean exitEditMode() {
        return false;
    }
}
