/*
 * Binds a list of sticker packages to store rows, each showing an avatar, a name, a price or free
 * title, a downloaded mark and an optional "get free" label. getView takes each row's state from
 * the package item and from the transfer info that the engine's sticker TransferManager keeps for
 * each package id. The free label shows only when the feature flag is on, the package is neither
 * free nor purchased, and one of two stored share settings equals 1. Tapping the label records the
 * package id and opens the sticker market.
 */
package com.zalrebex.zangj.screens.stikers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrebex.zangj.MainZangiActivity;
import com.zalrebex.zangj.R;
import com.zalrebex.zangj.StickerMarketActivity;
import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.contacts.FeatureFlags;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.transfer.TransferManager;
import com.zalrebex.zangj.core.model.http.StickerListItem;
import com.zalrebex.zangj.core.model.transfer.FileTransferInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StickersListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Density name, read once in the constructor and appended straight after the package id, with
	 * no separator, to form the avatar download path.
	 */
	private String screenDensity;
	/**
	 * Kept by reference, not copied, so getCount, getItem and getView read the caller's list as it
	 * stands at each call.
	 */
	private ArrayList<StickerListItem> mStickersList;
	private FragmentActivity mActivity;

	public StickersListAdapter(Context context, FragmentActivity activity,
			ArrayList<StickerListItem> list) {
		this.mContext = context;
		this.mActivity = activity;
		this.mStickersList = list;
		this.screenDensity = FileUtils.getScreenDensityName(mContext);
	}

	public int getCount() {
		return mStickersList.size();
	}

	public Object getItem(int position) {
		return mStickersList.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public void update(List<StickerListItem> list) {
		notifyDataSetChanged();
	}

	/**
	 * A fresh row gets a ViewHolder stored as its tag and a recycled row gets its holder back, so
	 * findViewById runs only once per row; every field is then rebound for position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater vi = LayoutInflater.from(mContext);
		final ViewHolder holder;

		if (convertView == null) {
			convertView = vi.inflate(R.layout.stickers_resualt_list_item, parent, false);
			holder = new ViewHolder();

			holder.avatar = (ImageView) convertView.findViewById(R.id.sticker_avatar);
			holder.groupName = (TextView) convertView.findViewById(R.id.sticker_group_name);
			holder.price = (TextView) convertView.findViewById(R.id.sticker_group_priice);
			holder.freeLabel = (TextView) convertView.findViewById(R.id.get_free_stickers);
			holder.purchasedStatus = (ImageView) convertView.findViewById(R.id.sticker_group_purchased_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		StickerListItem item = mStickersList.get(position);
		long stickerBucketId = item.getStickerPackageId();
		FileTransferInfo fileTransferInfo = getZangiStickerService().getTransferInfo((int) stickerBucketId);
		// The avatar source is chosen in order: the package file when transfer info reports
		// downloaded, else the file at the remote-URL path, else a download request for
		// avatar.png.
		if (fileTransferInfo != null && fileTransferInfo.isDownloaded() == true) {
			File imgFile = new File(getZangiStickerService().getBucketName(item.getStickerPackageId() + ""));

			if (imgFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				holder.avatar.setImageBitmap(bitmap);
			}
		} else {
			File imgFile = new File(getZangiStickerService().getRemoteUrl(item.getStickerPackageId() + ""));
			if (imgFile.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				holder.avatar.setImageBitmap(bitmap);
			} else {
				String path = item.getStickerPackageId() + screenDensity;
				ZangiEngine.getInstance2().getStickerService().downloadFile(path, "avatar.png", "");
			}
		}
		holder.groupName.setText(item.getName());
		// The downloaded mark shows only when transfer info exists and reports downloaded; for
		// paid packages this check runs only once the package is purchased.
		if (item.getFree()) {
			holder.price.setText(mContext.getText(R.string.free_title));
			FileTransferInfo fti = getZangiStickerService().getTransferInfo(item.getStickerPackageId());
			if (fti != null) {
				if (fti.isDownloaded() == true) {
					holder.purchasedStatus.setVisibility(View.VISIBLE);
				} else {
					holder.purchasedStatus.setVisibility(View.GONE);
				}
			} else {
				holder.purchasedStatus.setVisibility(View.GONE);
			}

		} else {
			holder.price.setText(item.getPrice());
			if (item.getPurchased()) {
				FileTransferInfo fti = getZangiStickerService().getTransferInfo(item.getStickerPackageId());
				if (fti != null) {
					if (fti.isDownloaded() == true) {
						holder.purchasedStatus.setVisibility(View.VISIBLE);
					} else {
						holder.purchasedStatus.setVisibility(View.GONE);
					}
				} else {
					holder.purchasedStatus.setVisibility(View.GONE);
				}
			}
		}

		if (FeatureFlags.FREE_STICKERS_ENABLED) {
			if (item.getFree() || item.getPurchased()) {
				holder.freeLabel.setVisibility(View.GONE);
			} else {
				// Both settings default to 0, so a missing value counts as unavailable; either one
				// equal to 1 shows the label and hides the downloaded mark, so the two never show
				// together.
				int isShareFacebook = ZangiEngine.getInstance2().getConnectionService().getInt(FeatureFlags.STICKER_INVITE_AVAILABLE, 0);
				int isShareGoogle = ZangiEngine.getInstance2().getConnectionService().getInt(FeatureFlags.STICKER_SHARE_AVAILABLE, 0);
				if ((isShareFacebook == 1) || (isShareGoogle == 1)) {
					holder.freeLabel.setVisibility(View.VISIBLE);
					holder.purchasedStatus.setVisibility(View.GONE);
				} else {
					holder.freeLabel.setVisibility(View.GONE);
				}
			}
		} else {
			holder.freeLabel.setVisibility(View.GONE);
		}

		// A new listener is set on each bind, so a recycled row opens the package at its current
		// position, which the final parameter captures.
		holder.freeLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tapped package id is stored under STICKER_BUCKET_ID and screen state 4 goes
				// into the shared arguments bundle, both before the market starts; NEW_TASK lets
				// the start work when mContext is not an activity.
				ZangiEngine.getInstance2().getConnectionService().putInt(FeatureFlags.STICKER_BUCKET_ID, mStickersList.get(position).getStickerPackageId());
				Intent intent = new Intent(mContext, StickerMarketActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MainZangiActivity.getArguments().putInt("com.zalrebex.zangj.STICKERS_SCREEN_STATE", 4);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	private class ViewHolder {
		public ImageView avatar;
		public ImageView purchasedStatus;
		public TextView groupName;
		public TextView price;
		public TextView freeLabel;
	}

	/**
	 * Looks up the engine's sticker TransferManager on every call rather than caching it.
	 */
	protected static TransferManager getZangiStickerService() {
		return ZangiEngine.getInstance2().getStickerService();
	}

}
