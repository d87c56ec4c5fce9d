/*
 * Binds number selections to rows that each hold a single check box in a linear layout. getView
 * builds a row once, and on every bind it sets the box's checked state and text from the item at
 * that position.
 */
package com.zalrebex.zangj.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.model.NumberSelection;

import java.util.List;

/**
 * The rows of the multi-select contact picker: a check box (R.id.checkbox, which the picker
 * toggles) with the number's name and number.
 */
public class MultiSelectListAdapter extends BaseAdapter {

    private final FragmentActivity activity;
    /**
     * Held as given, so changes the picker makes to the selections show on the next bind.
     */
    private final List<NumberSelection> items;

    public MultiSelectListAdapter(FragmentActivity activity, List<NumberSelection> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(activity);
            CheckBox checkBox = new CheckBox(activity);
            checkBox.setId(R.id.checkbox);
            // The row takes the tap; the picker sets the box.
            checkBox.setClickable(false);
            // The box is not focusable either, so the list row keeps focus and receives item
            // clicks.
            checkBox.setFocusable(false);
            row.addView(checkBox);
        }
        NumberSelection item = items.get(position);
        ZangiNumber number = item.getNumber();
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
        // Set on every bind, because a recycled row still carries the previous item's state.
        checkBox.setChecked(item.isSelected());
        // A number without a name shows the number alone; otherwise the name appears above the
        // number on a second line.
        checkBox.setText(number.getName() == null ? number.getNumber() : number.getName() + "\n" + number.getNumber());
        return row;
    }
}
