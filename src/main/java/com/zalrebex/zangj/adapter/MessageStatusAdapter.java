/*
 * Fills a recycler list from a mixed item list that setItems provides. A header item becomes a
 * status title, and any other item becomes a member line with a name and a formatted time. Both
 * kinds use the same padded plain text view.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.sms.info.MessageStatusInfo;
import com.zalrebex.zangj.screens.sms.StatusInfoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a group message's info: a "read" or "delivered" header, then each member with the
 * time the message reached that status.
 */
public class MessageStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Must hold only StatusHeader and MessageStatusInfo objects, because onBindViewHolder casts
     * anything that is not a header to MessageStatusInfo.
     */
    private List<Object> items = new ArrayList<>();

    public MessageStatusAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<Object> items) {
        // The list is kept as given, not copied.
        this.items = items;
        notifyDataSetChanged();
    }

    /** The contact's name for a member's number or jid, else the number itself. */
    public static String displayName(String jid) {
        ZangiContact contact = ZangiEngine2.getInstance().getMessageService().getContactByNumber(jid);
        // Falls back to the jid as given when no contact matches or the contact has no name.
        return contact != null && contact.getName() != null ? contact.getName() : jid;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(context);
        int padding = context.getResources().getDimensionPixelSize(R.dimen.padding);
        row.setPadding(padding, padding, padding, padding);
        // An empty subclass, because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        Object item = items.get(position);
        if (item instanceof StatusInfoFragment.StatusHeader) {
            // Type 4 shows the read title; any other type shows the delivered one.
            row.setText(((StatusInfoFragment.StatusHeader) item).getType() == 4 ? R.string.message_status_read : R.string.message_status_delivered);
        } else {
            MessageStatusInfo info = (MessageStatusInfo) item;
            // Two spaces separate the name from a date and time in the device's format.
            row.setText(displayName(info.getUserId()) + "  " + DateUtils.formatDateTime(context, info.getStatusTime(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
