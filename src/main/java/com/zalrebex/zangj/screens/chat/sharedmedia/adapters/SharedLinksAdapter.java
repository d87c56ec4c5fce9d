/*
 * Shows one TextView per message, holding the message's text. Web addresses in the text are turned
 * into links by the view's auto-link mask. setItems swaps the list reference, and the caller must
 * notify the adapter.
 */
package com.zalrebex.zangj.screens.chat.sharedmedia.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a chat that hold links, one row each; a tapped link opens in the browser.
 * setItems only keeps the list; the caller notifies.
 */
public class SharedLinksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    /**
     * Starts empty, so the adapter reports zero rows before setItems is called.
     */
    private List<ZangiMessage> items = new ArrayList<>();

    public SharedLinksAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setItems(List<ZangiMessage> items) {
        // Stores the caller's list itself. Later changes to it show only after the caller
        // notifies, and a null list would throw in getItemCount.
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(activity);
        int padding = activity.getResources().getDimensionPixelSize(R.dimen.padding);
        row.setPadding(padding, padding, padding, padding);
        // Makes web addresses in the text tappable.
        row.setAutoLinkMask(Linkify.WEB_URLS);
        // The empty anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(items.get(position).getMsg());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
