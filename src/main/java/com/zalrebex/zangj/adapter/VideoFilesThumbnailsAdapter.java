/*
 * Shows a grid of video thumbnails, one cell per VideoEntry. It uses the same recycled-holder
 * pattern and AlbumThumbnailLoader as the album list. The video list is held by reference, so the
 * caller's later changes appear once the grid is refreshed.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.screens.loaders.AlbumThumbnailLoader;
import com.zalrebex.zangj.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;

public class VideoFilesThumbnailsAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<VideoEntry> videos;
	private AlbumThumbnailLoader albumsThumbnailsLoader;

	public VideoFilesThumbnailsAdapter(Context context,ArrayList<VideoEntry> videosInFolder) {
		this.mContext = context;
		this.videos = videosInFolder;
		this.albumsThumbnailsLoader = new AlbumThumbnailLoader(mContext);
	}

	@Override
	public int getCount() {
		return videos.size();
	}

	@Override
	public Object getItem(int position) {
		return videos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the video list.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// There is only one view type, so any recycled cell can be reused at any position.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A cell is inflated only when none is recycled. The holder stored in its tag saves the
		// image view lookup on later binds.
		if (convertView == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = layoutInflater.inflate(R.layout.video_file_thumb_item, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.video_thumb_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder )convertView.getTag();
		}

		// Null entries and entries without a path load nothing and show the default thumbnail.
		if (videos.get(position) != null && videos.get(position).path != null) {
			albumsThumbnailsLoader.loadThumbnail(videos.get(position),holder.thumbnail, R.drawable.def_imade_tumb);
		} else {
			albumsThumbnailsLoader.loadImage(null, holder.thumbnail, R.drawable.def_imade_tumb);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView thumbnail;
	}
}
