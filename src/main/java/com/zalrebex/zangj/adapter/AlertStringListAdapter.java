/*
 * Shows LabeledFlag items as text rows, with a selection icon visible only on flagged items; rows
 * are inflated once and reused through a ViewHolder kept in the view's tag.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.model.LabeledFlag;

import java.util.ArrayList;
import java.util.List;

public class AlertStringListAdapter extends BaseAdapter {
    ArrayList<LabeledFlag> list;
    Context context;
    private ViewHolder holder;

    /**
     * The list passed in must be an ArrayList, or the cast throws ClassCastException; the adapter
     * keeps that same list object rather than a copy.
     */
    public AlertStringListAdapter(List<LabeledFlag> list, Context context) {
        this.list = (ArrayList<LabeledFlag>) list;
        this.context = context;
    }

    class ViewHolder {
        ImageView selectedIcon;
        TextView itemText;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.alert_list_adapter_layout, null);
            holder = new ViewHolder();
            holder.selectedIcon = (ImageView) convertView.findViewById(R.id.selected_icon);
            holder.itemText = (TextView) convertView.findViewById(R.id.item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.itemText.setText(list.get(position).getLabel());
        // Visibility is set in both branches since a recycled view keeps the icon state of the row
        // it last showed.
        if (list.get(position).isFlagged()) {
            holder.selectedIcon.setVisibility(View.VISIBLE);
        } else {
            holder.selectedIcon.setVisibility(View.GONE);
        }
        return convertView;
    }
}
