/*
 * Holds the avatar, app-user icon and name views of one contact row, looked up once when the
 * holder is made, so binding a row need not search its view tree.
 */
package com.zalrebex.zangj.screens.contacts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangj.R;

/**
 * A contact row of the search results (searched_contact_list_item).
 */
public class ContactViewHolder extends RecyclerView.ViewHolder {
    public ImageView avatarImage;
    public View zangiIcon;
    public TextView nameText;

    public ContactViewHolder(View itemView) {
        super(itemView);
        avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
        zangiIcon = itemView.findViewById(R.id.zangi_icon);
        nameText = (TextView) itemView.findViewById(R.id.name_text);
    }
}
