/*
 * Shows one button per purchasable item in a RecyclerView, with the item's price as the button
 * label. Each bind attaches a click listener that passes the clicked SkuDetails back to the owning
 * BuyCreditActivity through onButtonClick, so the activity handles the purchase. The adapter keeps
 * the caller's list rather than a copy, so the caller must notify the adapter after changing that
 * list.
 */
package com.zalrebex.zangj.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrebex.zangj.BuyCreditActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.billing.utils.SkuDetails;

import java.util.List;

public class BuyCreditAdapter extends RecyclerView.Adapter<BuyCreditAdapter.BuyCreditViewHolder> {

    private final LayoutInflater inflater;
    private BuyCreditActivity activity;
    private List<SkuDetails> items;

    public BuyCreditAdapter(BuyCreditActivity activity, List<SkuDetails> items) {
        this.activity = activity;
        this.items = items;
        this.inflater = LayoutInflater.from(this.activity);
    }

    @Override
    public BuyCreditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated from the parent's context and not attached to the parent, because
        // RecyclerView attaches it itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.buy_credit_adapter_item, parent, false);
        return new BuyCreditViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(BuyCreditViewHolder holder, int position) {
        // The item is captured as final, so each listener reports the row it was bound with.
        // Rebinding a recycled holder replaces the listener, so a stale item is never reported.
        final SkuDetails item = this.items.get(position);
        holder.button.setText(item.getPrice());
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activity != null) {
                    activity.onButtonClick(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public class BuyCreditViewHolder extends RecyclerView.ViewHolder {

        public Button button;

        public BuyCreditViewHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.buy_credit_button);
        }
    }
}
