/*
 * Lists audio files as rows with a fixed icon, a name and a formatted size, each read from a
 * SessionInfo in the caller's list. getView inflates a row only when no recycled view is given and
 * caches its child views in a static ViewHolder tag. All rows are enabled, and row ids are their
 * positions.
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
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.model.SessionInfo;

import java.util.List;

public class AudioFileListAdapter extends BaseAdapter {

    private List<SessionInfo> filesList = null;
    private Context mContext;

    /**
     * Keeps the caller's list object itself, so changes to it show after notifyDataSetChanged.
     */
    public AudioFileListAdapter(Context context, List<SessionInfo> glist) {
        mContext = context;
        filesList = glist;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return filesList.size();
    }

    @Override
    public Object getItem(int position) {
        return filesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent with attachToRoot false gives the row layout params
            // from the parent without adding it to the parent here.
            convertView = mInflater.inflate(R.layout.audio_file_item, parent, false);
            holder = new ViewHolder();
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_image);
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SessionInfo obj = filesList.get(position);
        holder.fileIcon.setImageResource(R.drawable.audio_msg);
        holder.fileName.setText(obj.getDisplayName());
        // The size number comes from getSipUser() parsed as a long; a value that is not a decimal
        // integer makes parseLong throw NumberFormatException.
        String size = ContactUtils.formatSize(Long.parseLong(obj.getSipUser()));
        holder.fileSize.setText(size);

        return convertView;
    }

    @Override
    public boolean isEmpty() {
        // Returns true for a null list as well as for an empty one.
        return (filesList == null || filesList.isEmpty());
    }

    static class ViewHolder {
        ImageView fileIcon;
        TextView fileName;
        TextView fileSize;

    }

}
