/*
 * Shows selectable items as labeled flags in the shared string list adapter; the list starts empty
 * and setItems fills it.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;

import com.zalrebex.zangj.model.LabeledFlag;
import com.zalrebex.zangj.model.SelectableItem;
import com.zalrebex.zangj.screens.settings.more.settings.FunctionalitySwitcherFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The feature flags by name, the enabled ones checked.
 */
public class FunctionalitySwitchAdapter extends AlertStringListAdapter {
    public FunctionalitySwitchAdapter(FunctionalitySwitcherFragment fragment, Context context) {
        super(new ArrayList<LabeledFlag>(), context);
    }

    public void setItems(List<SelectableItem> items) {
        // Clears the list first, so each call replaces the rows rather than adding to them.
        list.clear();
        for (SelectableItem item : items) {
            list.add(new LabeledFlag(item.getTitle(), item.isSelected()));
        }
        notifyDataSetChanged();
    }
}
