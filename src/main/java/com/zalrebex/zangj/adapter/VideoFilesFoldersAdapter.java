/*
 * Lists video albums, each row showing a cover thumbnail, the album name and the number of videos.
 * Rows are recycled through a tagged ViewHolder. Thumbnails are loaded by the one
 * AlbumThumbnailLoader created with the adapter. The album list is held by reference, so the
 * adapter shows the caller's later changes once the view is refreshed.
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
import com.zalrebex.zangj.screens.loaders.AlbumThumbnailLoader;
import com.zalrebex.zangj.screens.sms.gallery.VideoFilesFoldersFragment.AlbumEntry;

import java.util.ArrayList;

public class VideoFilesFoldersAdapter extends BaseAdapter {

	private ArrayList<AlbumEntry> albumsSorted = null;
	private Context mContext;
	private AlbumThumbnailLoader albumsThumbnailsLoader;

	public VideoFilesFoldersAdapter(Context context,
			ArrayList<AlbumEntry> videoFolder) {
		this.mContext = context;
		this.albumsSorted = videoFolder;
		this.albumsThumbnailsLoader = new AlbumThumbnailLoader(mContext);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Every row is enabled, so clicks and dividers apply to all rows.
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public int getCount() {
		return albumsSorted.size();
	}

	@Override
	public AlbumEntry getItem(int position) {
		return albumsSorted.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so with hasStableIds true an id stays tied to a position, not to an
		// album.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered. Its holder is kept as the tag,
		// so the three view lookups run once per row view.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(
					R.layout.photo_picker_album_layout, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.media_photo_image);
			holder.albumName = (TextView) convertView.findViewById(R.id.album_name);
			holder.albumCount = (TextView) convertView.findViewById(R.id.album_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder )convertView.getTag();
		}
		AlbumEntry entry = albumsSorted.get(position);
		// With no cover or cover path, nothing is loaded and the default image is shown.
		if (entry.coverVideo != null && entry.coverVideo.path != null) {
			albumsThumbnailsLoader.loadThumbnail(entry.coverVideo,holder.thumbnail, R.drawable.def_imade_tumb);
		} else {
			albumsThumbnailsLoader.loadImage(null, holder.thumbnail, R.drawable.def_imade_tumb);
		}
		holder.albumName.setText(entry.albumName);
		// The count is joined to an empty string so that setText receives text. Passing the int
		// directly would be treated as a string resource id.
		holder.albumCount.setText("" + entry.videos.size());
		return convertView;
	}

	@Override
	public boolean isEmpty() {
		// A null list counts as empty here, just as an empty list does.
		return ((albumsSorted == null) || (albumsSorted.isEmpty()));
	}
	
	static class ViewHolder {
		ImageView thumbnail;
		TextView albumName;
		TextView albumCount;
	}
}
