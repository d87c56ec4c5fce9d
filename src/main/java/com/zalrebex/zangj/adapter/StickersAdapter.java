/*
 * Lays out rows of stickers, each row a FrameLayout in which every StickerItem is placed by its
 * grid x, y, width and height. The column width comes from a stored setting, and each vertical
 * unit is 40 dp. In landscape each even row also draws the row after it. Stickers in buckets above
 * 2000 load from files and the rest load through StickerLoader. Tapping a sticker may start a
 * transfer and then sends it through the chat fragment of the activity, so that activity must be a
 * ChatFragmentActivity.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.model.transfer.TransferGroup;
import com.zalrebex.zangj.core.transfer.TransferManager;
import com.zalrebex.zangj.screens.ChatFragmentActivity;
import com.zalrebex.zangj.screens.images.ImageLoader;
import com.zalrebex.zangj.screens.loaders.StickerLoader;
import com.zalrebex.zangj.screens.stikers.StickerItem;
import com.zalrebex.zangj.smiley.DimensionUtils;

import java.io.File;
import java.util.ArrayList;

public class StickersAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Each inner list holds the stickers of one row.
	 */
	private ArrayList<ArrayList<StickerItem>> fileList;
	private FragmentActivity mActivity;
	private long bucketId;
	/**
	 * Pixel width of one grid column. It is recomputed on every bind and read by createImageView,
	 * so it must be set before views are created.
	 */
	private int rowWidth;
	StickerLoader stickerLoader;
	ImageLoader stickerMarketLoader;

	public StickersAdapter(Context context, ArrayList<ArrayList<StickerItem>> items, FragmentActivity activity, long id) {
		this.mContext = context;
		this.fileList = items;
		this.mActivity = activity;
		this.bucketId = id;
		stickerLoader = new StickerLoader(mContext);
		// These stickers are decoded straight from the File passed as data.
		stickerMarketLoader = new ImageLoader(mContext, true) {
			@Override
			protected Bitmap decodeImage(Object data) {
				return BitmapFactory.decodeFile(((File) data).getAbsolutePath());
			}
		};
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public ArrayList<StickerItem> getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = LayoutInflater.from(mContext);
		StickerViewHolder mViewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.stiker_list_view_item, parent, false);
			mViewHolder = new StickerViewHolder();
			mViewHolder.container = (FrameLayout) convertView.findViewById(R.id.sticker_frame_layout);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (StickerViewHolder) convertView.getTag();
		}
		// Removes the stickers of the previous row before the recycled container is filled again.
		mViewHolder.container.removeAllViews();
		if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			updateLanscapeListItem(position, mViewHolder);
		} else {
			updatePortrateListItem(position, mViewHolder);
		}
		return convertView;
	}

	private void updatePortrateListItem(int position, StickerViewHolder mViewHolder) {
		// In portrait the column width is read from a stored setting that defaults to 0. A value
		// of 0 gives every sticker zero width and an x position of 0.
		this.rowWidth = ZangiEngine.getInstance().getSettings().getInt("STICKER_ROW_WIDHT.com.beint.zangj.core.c.b", 0);
		mViewHolder.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.toPx(160)));
		ArrayList<StickerItem> items = getItem(position);
		for (int i = 0; i < items.size(); i++) {
			StickerItem item = items.get(i);
			mViewHolder.container.addView(createImageView(item.getPath(), item.getX(), item.getWidth(), item.getY(), item.getHeight()));
		}
	}

	// In landscape an even row also draws the following row shifted by 4 columns; odd rows collapse.
	private void updateLanscapeListItem(int position, StickerViewHolder mViewHolder) {
		// In landscape the column width is one eighth of the stored screen height. For example, a
		// stored height of 1600 gives 200 px per column.
		this.rowWidth = ZangiEngine.getInstance().getSettings().getInt("SCREEN_REAL_HEIGHTcom.beint.zangj.core.c.b", 0) / 8;
		if (position % 2 == 0) {
			mViewHolder.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DimensionUtils.toPx(160)));
			ArrayList<StickerItem> items = getItem(position);
			for (int i = 0; i < items.size(); i++) {
				StickerItem item = items.get(i);
				mViewHolder.container.addView(createImageView(item.getPath(), item.getX(), item.getWidth(), item.getY(), item.getHeight()));
			}
			// An even last position has no following row.
			ArrayList<StickerItem> items2 = position + 1 < getCount() ? getItem(position + 1) : new ArrayList<StickerItem>();
			StickerItem item = null;
			for (int i = 0; i < items2.size(); i++) {
				item = items2.get(i);
				// For example, a sticker at x 1 in the following row is placed at column 5, that
				// is, at 5 × rowWidth px.
				mViewHolder.container.addView(createImageView(item.getPath(), item.getX() + 4, item.getWidth(), item.getY(), item.getHeight()));
			}
		} else {
			// Odd rows get zero height because the even row before them has already drawn their
			// stickers.
			mViewHolder.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		}
	}
	
	private View createImageView(String path, int x, int width, int y, int height) {
		ImageView imageView = new ImageView(mContext);
		final String imagePath = path;
		// Horizontal sizes are grid units times the column width, and vertical sizes are grid
		// units times 40 dp. With rowWidth 200, a sticker at x 1 with width 2 sits at 200 px and
		// is 400 px wide.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rowWidth * width, DimensionUtils.toPx(40) * height);
		imageView.setY(DimensionUtils.toPx(40) * y);
		imageView.setX(rowWidth * x);
		imageView.setLayoutParams(params);
		final File file = new File(path);
		// buckets above 2000 are market stickers loaded from files
		if (bucketId > 2000) {
			// If the market file is missing, the image view stays blank but still responds to
			// clicks.
			if(file.exists()){
				stickerMarketLoader.loadImage(file, imageView, 0);
			}
		} else {
			stickerLoader.loadImage(path, imageView, 0);
		}
		imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TransferGroup transferGroup = new TransferGroup();
				if (bucketId > 2000) {
					transferGroup.setFile(file);
					transferGroup.setName(file.getName());
					transferGroup.setLocal(true);
				} else {
					transferGroup.setName(imagePath);
					transferGroup.setLocal(false);
				}
				// The transfer starts only when the group reports a file path. The sticker is sent
				// either way, using the path from the upload state of imagePath.
				if (transferGroup.getFilePath() != null)
					getZangiStickerService().startTransfer(transferGroup, true);
				String imgPath = getZangiStickerService().getUploadState(imagePath).getValue(false);
				((ChatFragmentActivity) mActivity).getChatFragment().sendSticker(3, null, "", 0, "", imgPath, 0.0, 0.0);
			}
		});
		return imageView;
	}

	protected static TransferManager getZangiStickerService() {
		// Every call goes through the engine singleton, so all stickers share one TransferManager.
		return ZangiEngine.getInstance().getTransferManager();
	}

	private class StickerViewHolder {
		public FrameLayout container;
	}
}
