/*
 * Holds the two TextViews of a list header row, looked up by id once when the holder is built, so
 * binding code reaches them through the getters without searching again.
 */
package com.zalrebex.zangj.screens.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.zangj.R;

/**
 * The two-button header of the chat list (chat_tab_list_header).
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {
    private final TextView firstButton;
    private final TextView secondButton;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        // Each lookup runs once per holder; if the inflated layout lacks one of these ids, that
        // field is null.
        firstButton = (TextView) itemView.findViewById(R.id.first_button);
        secondButton = (TextView) itemView.findViewById(R.id.second_button);
    }

    public TextView getFirstButton() {
        return firstButton;
    }

    public TextView getSecondButton() {
        return secondButton;
    }
}
