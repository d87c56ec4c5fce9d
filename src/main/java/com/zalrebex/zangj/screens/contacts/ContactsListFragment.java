package com.zalrebex.zangj.screens.contacts;

import android.os.Bundle;

import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.adapter.ContactsAdapter;

public class ContactsListFragment extends ContactListFragment {

    public ContactsListFragment() {
        super();
        setFavoritesOnly(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdapter();
    }

    /**
     * The null check makes repeated calls a no-op, so the adapter is created and filled only once.
     */
    @Override
    public void initAdapter() {
        if (adapter == null) {
            adapter = new ContactsAdapter(this, getActivity());
            setListAdapter(adapter);
            adapter.update(ZangiEngine.getInstance().getContactStore().getContacts());
        }
    }
}
