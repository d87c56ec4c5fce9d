/*
 * Lists the numbers the block service reports as blocked, one row each, and offers unblocking on
 * tap and a menu action that opens the multi-select contact picker for blocking. The rows live in
 * the items list given to the adapter, so onResume refills that list in place and notifies the
 * adapter instead of building a new one. Because the list is rebuilt on every resume, numbers
 * added in the picker appear when the user comes back.
 */
package com.zalrebex.zangj.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.adapter.BlockContactsListAdapter;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.enums.ContactListType;
import com.zalrebex.zangj.model.DisplayInfo;
import com.zalrebex.zangj.screens.BaseScreenFragment;
import com.zalrebex.zangj.screens.contacts.MultiSelectContactsFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The blocked numbers; a tap offers to unblock one, and the menu's block contact picks numbers to
 * block.
 */
public class BlockListFragment extends BaseScreenFragment {
    /**
     * Passed to the adapter at creation and refilled in place by onResume, which then notifies the
     * adapter.
     */
    private final List<DisplayInfo> items = new ArrayList<>();
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is not invoked and the block action never appears.
        setHasOptionsMenu(true);
        list = new ListView(getContext());
        list.setAdapter(new BlockContactsListAdapter(items, getContext()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The subtitle holds the number; it is passed as a one-item list together with the
                // row's number_type view.
                showUnblockDialog(Collections.singletonList(items.get(position).getSubtitle()), (TextView) view.findViewById(R.id.number_type));
            }
        });
        return list;
    }

    /** The list is read again each time it shows, so numbers blocked in the picker are listed. */
    @Override
    public void onResume() {
        super.onResume();
        items.clear();
        for (String number : getApp().getBlockService().getBlockedNumbers()) {
            DisplayInfo info = new DisplayInfo();
            info.setTitle(number);
            // Title and subtitle both hold the raw number; the tap handler reads the subtitle.
            info.setSubtitle(number);
            items.add(info);
        }
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches
        // against.
        menu.add(Menu.NONE, R.string.block_contact, Menu.NONE, R.string.block_contact).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.string.block_contact) {
            return super.onOptionsItemSelected(item);
        }
        // The extra under this key carries BLOCK_CONTACTS, which tells the picker which list type
        // to load.
        Intent intent = new Intent().putExtra(FeatureFlags.LOAD_ONLY_NOT_ZANGI_CONTACTS, ContactListType.BLOCK_CONTACTS);
        return getNavigator().startScreenWithFlag(MultiSelectContactsFragment.class, intent, null, false);
    }
}
