/*
 * Keeps the title TextView of a search-result section heading, looked up once per holder so
 * binding only has to set its text.
 */
package com.zalrebex.zangj.screens.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.zangj.R;

/**
 * A section title of the search results (section_list_tiem).
 */
public class SectionViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;

    public SectionViewHolder(View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.title_text);
    }
}
