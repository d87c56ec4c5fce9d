/*
 * Holds the views of one conversation row in the chat list, on top of the message row views from
 * MessageViewHolder. The constructor looks up each view once by id, so an adapter can set the
 * avatar, status, unread count, mute, group and draft marks without searching again. The fields
 * are public for the adapter to use directly.
 */
package com.zalrebex.zangj.screens.search;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangj.R;

/**
 * A conversation row of the chat list (searched_conversation_history_item).
 */
public class ConversationViewHolder extends MessageViewHolder {
    public ImageView selectedIcon;
    public ImageView avatarImage;
    public TextView statusText;
    public TextView unreadCountText;
    public TextView muteIcon;
    public View containerLayout;
    public View dividerView;
    public TextView groupIcon;
    public TextView draftIcon;

    public ConversationViewHolder(View itemView) {
        super(itemView);
        // findViewById returns null for an id that the row layout does not contain, so a field
        // stays null when its view is missing from the row.
        selectedIcon = (ImageView) itemView.findViewById(R.id.selected_icon);
        avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
        statusText = (TextView) itemView.findViewById(R.id.status_text);
        unreadCountText = (TextView) itemView.findViewById(R.id.unread_count_text);
        muteIcon = (TextView) itemView.findViewById(R.id.mute_icon);
        containerLayout = itemView.findViewById(R.id.container_layout);
        dividerView = itemView.findViewById(R.id.divider_view);
        groupIcon = (TextView) itemView.findViewById(R.id.group_icon);
        draftIcon = (TextView) itemView.findViewById(R.id.draft_icon);
    }
}
