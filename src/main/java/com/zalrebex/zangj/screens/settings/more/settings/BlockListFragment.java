package com.zalrebex.zangj.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.adapter.BlockContactsListAdapter;
import com.zalrebex.zangj.model.DisplayInfo;
import com.zalrebex.zangj.screens.BaseScreenFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The blocked numbers; a tap offers to unblock one.
 */
public class BlockListFragment extends BaseScreenFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<DisplayInfo> items = new ArrayList<>();
        for (String number : getApp().getBlockService().getBlockedNumbers()) {
            DisplayInfo info = new DisplayInfo();
            info.setTitle(number);
            info.setSubtitle(number);
            items.add(info);
        }
        ListView list = new ListView(getContext());
        list.setAdapter(new BlockContactsListAdapter(items, getContext()));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showUnblockDialog(Collections.singletonList(items.get(position).getSubtitle()), (TextView) view.findViewById(R.id.number_type));
            }
        });
        return list;
    }
}
