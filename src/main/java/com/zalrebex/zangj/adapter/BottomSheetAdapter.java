/*
 * Renders bottom sheet menu entries, each a SheetItem pairing a string resource with an optional
 * icon resource. The position in the given list drives getItem, getItemId and getView, and rows
 * reuse inflated views through a ViewHolder tag.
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

import java.util.ArrayList;
import java.util.List;

public class BottomSheetAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private List<SheetItem> objectList = new ArrayList<>();

    public BottomSheetAdapter(Context context, List<SheetItem> resource) {
        super();
        inflater = LayoutInflater.from(context);
        objectList = resource;
    }

    @Override
    public int getCount() {
        return objectList.size();
    }

    @Override
    public Object getItem(int position) {
        return objectList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class ViewHolder {
        TextView itemText;
        ImageView itemIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bottom_sheet_list_item, parent, false);
            holder = new ViewHolder();

            holder.itemText = (TextView) convertView.findViewById(R.id.sheet_item_text);
            holder.itemIcon = (ImageView) convertView.findViewById(R.id.sheet_item_icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        SheetItem sheetItem = objectList.get(position);
        // getTextRes() is an int, so setText takes it as a string resource id rather than as text.
        holder.itemText.setText(sheetItem.getTextRes());
        // An icon resource of 0 means no icon and hides the view; otherwise the image is set and
        // VISIBLE is restored, since a recycled row may have been hidden for an item without an
        // icon.
        if (sheetItem.getIconRes() == 0) {
            holder.itemIcon.setVisibility(View.GONE);
        } else {
            holder.itemIcon.setImageResource(sheetItem.getIconRes());
            holder.itemIcon.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public static class SheetItem {
        private int iconRes;
        private int textRes;

        /**
         * iconRes may be 0 to show no icon; textRes must be a valid string resource id for
         * getView.
         */
        public SheetItem(int iconRes, int textRes) {
            this.iconRes = iconRes;
            this.textRes = textRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getTextRes() {
            return textRes;
        }
    }
}
