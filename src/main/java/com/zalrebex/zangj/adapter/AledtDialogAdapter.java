/*
 * Shows one contact's phone numbers in a dialog list, picked once in the constructor by a
 * NumberFilter. getCount, getItem and getView all index that same list by position. Each row shows
 * the formatted number, plus an icon only when isZangi() is true, and rows reuse views through a
 * ViewHolder stored as the view's tag.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.smiley.DimensionUtils;

import java.util.ArrayList;
import java.util.List;

public class AledtDialogAdapter extends BaseAdapter {
    /**
     * Starts as an empty ArrayList so the two filtering cases can add to it; the ALL case replaces
     * it with the list getNumbers() returns.
     */
    private List<ZangiNumber> zangiNumbers = new ArrayList<>();
    /**
     * Reassigned on every getView call, so it only ever holds the holder of the row bound most
     * recently.
     */
    ViewHolder holder;
    Context context;
    Drawable icon;

    /**
     * Example: a contact with A (Zangi, favorite) and B (not Zangi, not favorite) gives A and B
     * for ALL, only A for ZANGI_CONTACTS and only B for NO_FAVORITES.
     */
    public AledtDialogAdapter(Context context, ZangiContact contact, NumberFilter filter) {
        this.context = context;
        switch (filter) {
            case ALL:
                zangiNumbers = contact.getNumbers();
                break;
            case ZANGI_CONTACTS:
                for (ZangiNumber number : contact.getNumbers()) {
                    if (number.isZangi()) {
                        zangiNumbers.add(number);
                    }
                }
                break;
            case NO_FAVORITES:
                for (ZangiNumber number : contact.getNumbers()) {
                    if (!number.isFavorite()) {
                        zangiNumbers.add(number);
                    }
                }
                break;
        }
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

    class ViewHolder {
        TextView zangiIcon;
        TextView contactNumber;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.alert_dialog_item, null);
            holder = new ViewHolder();
            holder.zangiIcon = (TextView) convertView.findViewById(R.id.zangi_icon);
            holder.contactNumber = (TextView) convertView.findViewById(R.id.contact_number);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both branches set visibility because a recycled view still carries the icon state of the
        // row it showed before.
        if (zangiNumbers.get(position).isZangi()) {
            holder.zangiIcon.setVisibility(View.VISIBLE);
        } else {
            holder.zangiIcon.setVisibility(View.GONE);
        }
        String number = DimensionUtils.formatPhoneNumber(zangiNumbers.get(position).getNumber());
        holder.contactNumber.setText(number);

        return convertView;
    }

    public enum NumberFilter {
        ALL, ZANGI_CONTACTS, NO_FAVORITES
    }
}
