/*
 * Feeds a grid of a contact's shared media, one cell per message, with a thumbnail chosen by
 * message type and an overlay on selected messages. setData filters the messages and stores the
 * list of selected ids. updateList replaces only that list and redraws. Selection is checked by
 * message id against messageIdList on every getView, so an id that matches no shown message has no
 * effect.
 */
package com.zalrebex.zangj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.enums.FileExtensionType;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.screens.loaders.MessageImageLoader;
import com.zalrebex.zangj.smiley.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class SharedMediaGridAdapter extends BaseAdapter {

	Context context;
	private List<String> messageIdList;
	private List<ZangiMessage> currentContactFileMessages;
	private MessageImageLoader imageLoader;

	public SharedMediaGridAdapter(Context context) {
		this.currentContactFileMessages = new ArrayList<ZangiMessage>();
		this.messageIdList = new ArrayList<String>();
		this.context = context;
		this.imageLoader = new MessageImageLoader(context);
	}

	/**
	 * setData does not call notifyDataSetChanged, so the caller must trigger a redraw after
	 * calling it.
	 */
	public void setData(List<ZangiMessage> currentContactFileMessages, List<String> messageIdList) {
		this.currentContactFileMessages = removeVoiceMessagesFromSharedMedia(currentContactFileMessages);
		this.messageIdList = messageIdList;
	}

	/**
	 * Copies the input into an array and returns a new list of every message whose type ordinal is
	 * not 4, in the original order. The input list is left unchanged, and an empty input gives an
	 * empty list.
	 */
	private List<ZangiMessage> removeVoiceMessagesFromSharedMedia(List<ZangiMessage> dataList) {
		ZangiMessage[] arr = new ZangiMessage[dataList.size()];
		dataList.toArray(arr);
		List<ZangiMessage> voiceMessageList = new ArrayList<ZangiMessage>();
		for (int i = 0; i < arr.length; i++) {
			// type ordinal 4 is the voice message
			if (arr[i].getMsgType().ordinal() != 4) {
				voiceMessageList.add(arr[i]);
			}
		}
		return voiceMessageList;
	}

	public void updateList(List<String> messageIdList) {
		this.messageIdList = messageIdList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return currentContactFileMessages.size();
	}

	@Override
	public ZangiMessage getItem(int position) {
		return currentContactFileMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when the filtered list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A cell is inflated only when no recycled view is offered. Its holder is stored as the
		// tag, so later calls skip the findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.shared_media_grid_item, parent, false);
			holder = new ViewHolder();
			holder.thumbnail = (ImageView) convertView.findViewById(R.id.grid_thumbnail);
			holder.playButton = (ImageView) convertView.findViewById(R.id.play_button);
			holder.selectedLayer = (LinearLayout) convertView.findViewById(R.id.selected_item_leyer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ZangiMessage message = currentContactFileMessages.get(position);
		int msgTypeOrdinal = message.getMsgTypeOrdinal();
		// Each case sets both the thumbnail and the play button, because a recycled cell keeps its
		// previous values. An ordinal that matches no case leaves both as they were. Cases 1 and 2
		// load through MessageImageLoader with the deleted-file drawable as fallback, and case 2
		// also shows the play button. Case 6 picks an icon from the file's extension type.
		switch (msgTypeOrdinal) {
		case 1:
			imageLoader.loadImage(message, holder.thumbnail, R.drawable.deletet_file);
			holder.playButton.setVisibility(View.GONE);
			break;
		case 2:
			imageLoader.loadImage(message, holder.thumbnail, R.drawable.deletet_file);
			holder.playButton.setVisibility(View.VISIBLE);
			break;
		case 4:
			holder.thumbnail.setImageResource(R.drawable.voice_msg_media);
			holder.playButton.setVisibility(View.GONE);
			break;
		case 6:
			FileExtensionType extensionType = FileUtils.getExtensionType(message.getZangiFileInfo().getFileType());
			ViewUtils.setFileTypeIcon(holder.thumbnail, extensionType);
			holder.playButton.setVisibility(View.GONE);
			break;
		}
		// The overlay is set in both branches, so a recycled cell never keeps a stale selection.
		if (messageIdList.contains(message.getMsgId())) {
			holder.selectedLayer.setVisibility(View.VISIBLE);
		} else {
			holder.selectedLayer.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView thumbnail;
		ImageView playButton;
		LinearLayout selectedLayer;
	}
}
