/*
 * Binds recent conversations to recycler rows for the call list screen. Each bind looks up the
 * number among the contacts. A match supplies the name and picture; otherwise the row shows the
 * display number or the raw number, with an avatar found by number. The screen supplies the text
 * size and the avatar loader, and it receives taps and long presses with the row's current
 * position.
 */
package com.zalrebex.zangj.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.recent.RecentConversation;
import com.zalrebex.zangj.screens.recent.CallListScreen;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the recent calls list: the phone-book contact's name and picture, else the number and
 * its avatar; a tap and a long press go back to the list screen.
 */
public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.RecentViewHolder> {

    private final CallListScreen screen;
    private final Activity activity;
    private List<RecentConversation> items = new ArrayList<RecentConversation>();

    public RecentAdapter(CallListScreen screen, Activity activity, Activity context) {
        this.screen = screen;
        this.activity = activity;
    }

    public RecentConversation getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<RecentConversation> items) {
        // A null list becomes an empty one so getItemCount never fails; any other list is kept as
        // given, not copied.
        this.items = items == null ? new ArrayList<RecentConversation>() : items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecentViewHolder(activity.getLayoutInflater().inflate(R.layout.recent_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecentViewHolder holder, int position) {
        RecentConversation item = items.get(position);
        ZangiContact contact = ZangiEngine.getInstance().getContactService().findContact(item.getNumber());
        // Fallback order: the contact's name, then the display number, then the raw number.
        holder.nameText.setText(contact != null ? contact.getName() : item.getDisplayNumber() != null ? item.getDisplayNumber() : item.getNumber());
        // Read from the screen on every bind, so a changed size shows as rows are bound again.
        holder.nameText.setTextSize(screen.getTextSize());
        if (contact != null) {
            screen.getAvatarLoader().loadContactAvatar(contact, holder.avatarImage, R.drawable.chat_default_avatar);
        } else {
            screen.getAvatarLoader().loadAvatarByNumber(item.getNumber(), holder.avatarImage, R.drawable.chat_default_avatar);
        }
        // The position is read at the moment of the tap, so it stays correct after items move; it
        // is NO_POSITION (-1) if the row has been removed.
        holder.itemView.setOnClickListener(v -> screen.onItemClick(v, holder.getAdapterPosition()));
        holder.itemView.setOnLongClickListener(v -> {
            screen.onItemLongClick(v, holder.getAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    static class RecentViewHolder extends RecyclerView.ViewHolder {

        final TextView nameText;
        final ImageView avatarImage;

        RecentViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(android.R.id.text1);
            avatarImage = (ImageView) itemView.findViewById(R.id.avatar_image);
        }
    }
}
