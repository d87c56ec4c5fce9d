/*
 * Binds a list of contacts to recycled list rows for the contact list screen. update replaces the
 * list and refreshes the view. getView fills each row's avatar, name, app-user mark and first
 * number from the contact at that position.
 */
package com.zalrebex.zangj.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.model.contact.ZangiContact;
import com.zalrebex.zangj.core.model.contact.ZangiNumber;
import com.zalrebex.zangj.screens.contacts.ContactListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the contact list: each contact's picture, name, marked for a user of the app, and first number.
 */
public class ContactsAdapter extends BaseAdapter {

    private final ContactListFragment fragment;
    private final Activity activity;
    /**
     * update replaces this list rather than copying it, and turns a null list into an empty one,
     * so getCount never fails.
     */
    private List<ZangiContact> contacts = new ArrayList<ZangiContact>();
    private String searchKey = "";

    public ContactsAdapter(ContactListFragment fragment, Activity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public void update(List<ZangiContact> contacts) {
        // Keeps the search key that was set last.
        update(contacts, searchKey);
    }

    public void update(List<ZangiContact> contacts, String searchKey) {
        this.contacts = contacts == null ? new ArrayList<ZangiContact>() : contacts;
        this.searchKey = searchKey;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list passes one; otherwise it inflates a new row
        // without attaching it, because the list does that.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.contact_list_item, parent, false);
        ZangiContact contact = contacts.get(position);
        fragment.getImageLoader().loadContactAvatar(contact, (ImageView) row.findViewById(R.id.avatar_image), R.drawable.chat_default_avatar);
        TextView name = (TextView) row.findViewById(android.R.id.text1);
        name.setText(contact.getName());
        // a user of the app is marked with the app's icon
        name.setCompoundDrawablesWithIntrinsicBounds(0, 0, contact.isZangi() ? R.drawable.zangi_icon : 0, 0);
        // A contact with no numbers shows an empty second line, which also clears any text left
        // from a recycled row.
        List<ZangiNumber> numbers = contact.getNumbers();
        ((TextView) row.findViewById(android.R.id.text2)).setText(numbers == null || numbers.isEmpty() ? "" : numbers.get(0).getNumber());
        return row;
    }
}
