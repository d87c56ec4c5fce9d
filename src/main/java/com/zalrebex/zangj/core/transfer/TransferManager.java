/*
 * Declares the transfer service module's contract. It covers registering and starting transfers,
 * reading a named transfer's remote URL, bucket, key, local path and upload progress, and keeping
 * a list of FileTransferInfo records that can be added, removed, cleared or looked up by id or
 * file name. It also declares fetching sticker listings.
 */
package com.zalrebex.zangj.core.transfer;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangj.core.manager.impl.upload.ProgressState;
import com.zalrebex.zangj.core.transfer.api.TransferListener;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangj.core.model.transfer.DownloadRequest;
import com.zalrebex.zangj.core.model.transfer.FileTransferInfo;
import com.zalrebex.zangj.core.model.transfer.TransferEvent;
import com.zalrebex.zangj.core.model.transfer.TransferGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface TransferManager extends ServiceModule {
	/**
	 * Transfers are addressed in several ways here: by string key or name, by integer transfer id,
	 * and by entity id for events.
	 */
	public boolean hasTransfer(String key);
	public void registerTransfer(String name, String bucketName, String key);
	
	public void registerTransferListener(int key, TransferListener listener);
	/**
	 * One overload starts a whole TransferGroup with a sync flag; the other starts a single named
	 * object from its bucket and key, with an id, an Activity and a listener.
	 */
	public void startTransfer(TransferGroup group, boolean sync);
	public void downloadFile(String url, String fileName, String localPath);
	public void startTransfer(String name, String bucketName, String key, int id, Activity activity,TransferListener listener);
	public ProgressState getUploadState(String name);
	/**
	 * These lookups take the same name that registerTransfer stores alongside its bucket and key.
	 */
	public String getRemoteUrl(String name);
	public String getBucketName(String name);
	public String getKeyName(String name);
	public String getLocalPath(String name);
	/**
	 * Two separate lookups take a key and a Context, one for a cached file and one for a local
	 * file.
	 */
	public File getCachedFile(String key, Context context);
	public File getLocalFile(String key, Context context);
	
	public void addTransfer(FileTransferInfo transferInfo);
	public void removeTransfer(FileTransferInfo st);
	public void clearTransfers();
	/**
	 * Takes a long cut-off, unlike clearTransfers, which takes no argument.
	 */
	public void clearTransfersBefore(long date);
	public void setTransferFlag(int eventId, boolean flag);
	
	public FileTransferInfo getTransferInfo(int  transferId);
	public int getTransferIdByName(String fileName);
	public void updateGroup(TransferGroup group, boolean sync);
	
	public List<FileTransferInfo> getTransferInfos();
	public List<TransferEvent> getTransferEvents(int entityId);
	public ArrayList<TransferGroup> getTransferGroups();
	public ArrayList<DownloadRequest> getFileTransferList();
	public boolean isTransferComplete(String file);
	
	/**
	 * Takes a sticker URL and a locale, whereas getStickersList takes language and country
	 * separately.
	 */
	public ServiceResult<StickersServiceResultItem> fetchStickers(String stickerUrl, String locale);

	/**
	 * The sticker store's tabs and banners for the language and country.
	 */
	public ServiceResult<StickersServiceResultItem> getStickersList(String language, String country);
}
