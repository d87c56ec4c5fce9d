/*
 * Turns each MessageItem into a labeled flag for the shared string list adapter: its text as the
 * label, checked when isRead is true.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;

import com.zalrebex.zangj.model.LabeledFlag;
import com.zalrebex.zangj.model.MessageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The mute periods of a chat, the current one checked.
 */
public class MuteListAdapter extends AlertStringListAdapter {
    public MuteListAdapter(List<MessageItem> items, Context context) {
        super(labels(items), context);
    }

    private static List<LabeledFlag> labels(List<MessageItem> items) {
        // Built once in the constructor, in the order of the items.
        List<LabeledFlag> labels = new ArrayList<>();
        for (MessageItem item : items) {
            labels.add(new LabeledFlag(item.getText(), item.isRead()));
        }
        return labels;
    }
}
