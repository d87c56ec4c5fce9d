/*
 * Keeps the date, name and message TextViews of one search-result message row, looked up by id
 * once when the holder is created; callers set their text directly through the public fields.
 */
package com.zalrebex.zangj.screens.search;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrebex.zangj.R;

/**
 * A message row of the search results (searched_message_item).
 */
public class MessageViewHolder extends RecyclerView.ViewHolder {
    public TextView dateText;
    public TextView nameText;
    public TextView messageText;

    public MessageViewHolder(View itemView) {
        super(itemView);
        dateText = (TextView) itemView.findViewById(R.id.date_text);
        nameText = (TextView) itemView.findViewById(R.id.name_text);
        messageText = (TextView) itemView.findViewById(R.id.message_text);
    }
}
