/*
 * Turns each VolumeSettings item into a labeled flag for the shared string list adapter: its
 * volume as the label, checked when isMuted is true.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;

import com.zalrebex.zangj.model.LabeledFlag;
import com.zalrebex.zangj.model.VolumeSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The font scales, the current one checked.
 */
public class FontScaleSizeAdapter extends AlertStringListAdapter {
    public FontScaleSizeAdapter(List<VolumeSettings> items, Context context) {
        super(labels(items), context);
    }

    private static List<LabeledFlag> labels(List<VolumeSettings> items) {
        // Built once in the constructor, so later changes to items don't reach the list.
        List<LabeledFlag> labels = new ArrayList<>();
        for (VolumeSettings item : items) {
            labels.add(new LabeledFlag(String.valueOf(item.getVolume()), item.isMuted()));
        }
        return labels;
    }
}
