/*
 * Shows blocked contacts as rows of name, formatted number and number type, each read from a
 * DisplayInfo: the title is the name, the subtitle the number and the image URL field the type
 * text. The inflater is built once from the context in the constructor, and rows reuse inflated
 * views through a ViewHolder tag.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.model.DisplayInfo;
import com.zalrebex.zangj.smiley.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class BlockContactsListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<DisplayInfo> zangiNumbers = new ArrayList<>();
    private Context mContext;

    public BlockContactsListAdapter(List<DisplayInfo> resource, Context context) {
        super();
        // The given list replaces the initial empty one, so a null argument leaves the field null.
        zangiNumbers = resource;
        inflater = LayoutInflater.from(context);
        mContext = context;
    }

    public List<DisplayInfo> getItems() {
        // Returns null instead of an empty list when there are no rows, so callers must check for
        // null.
        return zangiNumbers.size() > 0 ? zangiNumbers : null;
    }

    @Override
    public int getCount() {
        return zangiNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return zangiNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.block_contact_list_item, parent, false);
            holder = new ViewHolder();
            holder.contactName = (TextView) convertView.findViewById(R.id.blocked_contact_name);
            holder.contactNumber = (TextView) convertView.findViewById(R.id.blocked_contact_number);
            holder.numberType = (TextView) convertView.findViewById(R.id.number_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        DisplayInfo displayInfo = zangiNumbers.get(position);
        // The subtitle holds the raw number, which is formatted for display before being set.
        String number = DimensionUtils.formatPhoneNumber(displayInfo.getSubtitle());
        holder.contactName.setText(displayInfo.getTitle());
        holder.contactNumber.setText(number);
        holder.numberType.setText(displayInfo.getImageUrl());
        return convertView;
    }

    private class ViewHolder {
        public TextView contactName;
        public TextView contactNumber;
        public TextView numberType;
    }
}
