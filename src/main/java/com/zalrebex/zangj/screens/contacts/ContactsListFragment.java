package com.zalrebex.zangj.screens.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.adapter.ContactsAdapter;

public class ContactsListFragment extends ContactListFragment {

    /** A contact sync has ended: the list shows the contact store again. */
    private final BroadcastReceiver contactsUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.update(ZangiEngine.getInstance().getContactStore().getContacts());
        }
    };

    public ContactsListFragment() {
        super();
        setFavoritesOnly(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initAdapter();
        getActivity().registerReceiver(contactsUpdated, new IntentFilter("com.zalrebex.zangj.updateContactListUI"));
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(contactsUpdated);
        super.onDestroy();
    }

    /**
     * The null check makes repeated calls a no-op, so the adapter is created once; each sync fills it again.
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
