/*
 * Backs a list of plain strings, each shown in the text view of the menu_list_item layout. update
 * copies the given list into the adapter's own list and then redraws. The constructor casts its
 * context to Activity and getView uses that activity's layout inflater, so the context passed in
 * must be an Activity.
 */
package com.zalrebex.zangj.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangj.R;

import java.util.ArrayList;
import java.util.List;

public class SpinerListAdapter extends BaseAdapter{
	private Activity context;
	private List<String> itemList;

	public SpinerListAdapter(Context context) {
		super();
		this.context = (Activity) context;
		this.itemList = new ArrayList<String>();
	}

	/**
	 * Clearing first means the new list replaces the old contents rather than being appended to
	 * them.
	 */
	public void update(List<String> contactSearchList) {
		itemList.clear();
		itemList.addAll(contactSearchList);
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String item = itemList.get(position);
		if (convertView == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			convertView = inflater.inflate(R.layout.menu_list_item, null);
		}
		// A fresh holder is built and tagged on every call and the text view is looked up again,
		// so recycling saves only the inflation.
		SpinerListAdapter.ViewHolder holder = new SpinerListAdapter.ViewHolder();
		holder.countryName = (TextView) convertView.findViewById(R.id.country);
		holder.countryName.setText(item);
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	static class ViewHolder {
		TextView countryName;
	}
}
