/*
 * A singleton that keeps track of sticker files: which name maps to which bucket and key, where
 * each file lives locally, and the downloads that fetch them. downloadFile and the six-argument
 * startTransfer register the name and then hand a {bucket, key, local name} array to StickerFiles.
 * StickerFiles turns that array into a TransferInfo whose file sits in the stickers folder. The
 * path helpers map a name into that folder and fall back to the app's cache directory.
 * FileTransferInfo records are kept under increasing ids and groups in a list, and sticker
 * catalogs are fetched through ZangiHttpClient.
 */
package com.zalrebex.zangj.core.transfer.impl;

import android.app.Activity;
import android.content.Context;

import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.manager.impl.ZangiHttpClient;
import com.zalrebex.zangj.core.manager.impl.upload.ProgressState;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.StickersServiceResultItem;
import com.zalrebex.zangj.core.model.transfer.DownloadRequest;
import com.zalrebex.zangj.core.model.transfer.FileTransferInfo;
import com.zalrebex.zangj.core.model.transfer.TransferEvent;
import com.zalrebex.zangj.core.model.transfer.TransferGroup;
import com.zalrebex.zangj.core.transfer.TransferManager;
import com.zalrebex.zangj.core.transfer.api.TransferListener;
import com.zalrebex.zangj.core.transfer2.BaseTransferHandler;
import com.zalrebex.zangj.core.transfer2.TransferInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The sticker files: each is registered by name with the bucket and key it comes from, downloaded
 * by the transfer2 handler into the stickers folder, and kept there.
 */
public class TransferManagerImpl implements TransferManager {
    /**
     * Created when the class loads; every caller shares this one instance and its maps.
     */
    private static final TransferManagerImpl INSTANCE = new TransferManagerImpl();
    private static final String STICKER_BUCKET = "zangisticker";
    /**
     * Ends with "/", so appending a name gives a path inside the folder, and a name already
     * starting with it counts as a path there.
     */
    private static final String STICKERS_DIR = StoragePaths.APP_FOLDER + "stickers/";

    /** name → {bucket, key} */
    private final Map<String, String[]> transfers = new ConcurrentHashMap<>();
    /**
     * Names in order of first registration, without duplicates; getTransferIdByName returns a
     * position in this list.
     */
    private final List<String> transferNames = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger nextTransferId = new AtomicInteger();
    /**
     * Keyed by ids from nextTransferId, which start at 0 and only grow.
     */
    private final Map<Integer, FileTransferInfo> transferInfos = new ConcurrentHashMap<>();
    /**
     * Keyed by the id passed to startTransfer; isRetained empties it.
     */
    private final Map<Integer, TransferListener> listeners = new ConcurrentHashMap<>();
    private final List<TransferGroup> groups = Collections.synchronizedList(new ArrayList<TransferGroup>());
    /**
     * Takes arrays laid out as {bucket, key, local name}, and each enqueue site builds them in
     * that order.
     */
    private final StickerFiles files = new StickerFiles();
    /** A download that no one waits for: the file is there when it is done. */
    private final TransferListener unobserved = new TransferListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onBytesTransferred(int transferId, long bytes) {
        }

        @Override
        public void onProgress(int progress) {
        }

        @Override
        public void onComplete(int transferId, String key) {
        }

        @Override
        public void onError(int transferId) {
        }
    };

    public static TransferManagerImpl getInstance() {
        return INSTANCE;
    }

    /**
     * A sticker file to download, named by its key in the bucket and its local name.
     */
    private static class StickerFiles extends BaseTransferHandler<String[], String> {
        @Override
        public String getTransferKey(String[] file) {
            // Element 1 is the key in the bucket.
            return file[1];
        }

        @Override
        public List<TransferInfo> fetchTransferInfo(String[] file, boolean isDownload) {
            TransferInfo info = new TransferInfo();
            info.setBucket(file[0]);
            info.setKey(file[1]);
            // A plain name such as "a.png" becomes STICKERS_DIR + "a.png", while a name that
            // already starts with STICKERS_DIR is kept as is, so the folder is never doubled.
            info.setFile(new File(file[2].startsWith(STICKERS_DIR) ? file[2] : STICKERS_DIR + file[2]));
            // Creates the target folder before the download; its result is ignored, so a folder
            // that already exists is fine.
            info.getFile().getParentFile().mkdirs();
            return Collections.singletonList(info);
        }
    }

    @Override
    public boolean isEnabled() {
        // mkdirs returns false when the folder already exists, so isDirectory is what makes an
        // existing folder count as enabled.
        return new File(STICKERS_DIR).mkdirs() || new File(STICKERS_DIR).isDirectory();
    }

    @Override
    public boolean isRetained() {
        // Drops every registered listener and always reports true.
        listeners.clear();
        return true;
    }

    @Override
    public boolean hasTransfer(String key) {
        // A linear scan over all registrations, comparing the key (element 1) and not the name.
        for (String[] transfer : transfers.values()) {
            if (transfer[1].equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void registerTransfer(String name, String bucketName, String key) {
        // put returns the previous value, so only a new name is appended to transferNames.
        // Registering the same name again replaces its bucket and key but keeps its position.
        if (transfers.put(name, new String[]{bucketName, key}) == null) {
            transferNames.add(name);
        }
    }

    @Override
    public void registerTransferListener(int key, TransferListener listener) {
        listeners.put(key, listener);
    }

    /**
     * A group is listed; one from a local file is also registered under its path. A group by name
     * starts nothing (StickersAdapter starts only groups with a file).
     */
    @Override
    public void startTransfer(TransferGroup group, boolean sync) {
        // The group is listed even when it has no file path, and nothing is enqueued here in
        // either case.
        updateGroup(group, sync);
        if (group.getFilePath() != null) {
            // The path serves as both name and key, in the sticker bucket.
            registerTransfer(group.getFilePath(), STICKER_BUCKET, group.getFilePath());
        }
    }

    @Override
    public void downloadFile(String url, String fileName, String localPath) {
        // With url "packs/12" and fileName "a.png", the name and key are "packs/12/a.png".
        String name = url + "/" + fileName;
        registerTransfer(name, STICKER_BUCKET, name);
        // With no localPath, the local name is the full name under the stickers folder. Otherwise
        // localPath and fileName are joined with no separator, so localPath needs its own trailing
        // "/".
        files.enqueue(new String[]{STICKER_BUCKET, name, localPath == null || localPath.isEmpty() ? name : localPath + fileName}, unobserved);
    }

    @Override
    public void startTransfer(String name, String bucketName, String key, int id, Activity activity, TransferListener listener) {
        registerTransfer(name, bucketName, key);
        registerTransferListener(id, listener);
        // The local name goes last, matching the {bucket, key, local name} layout StickerFiles
        // reads.
        files.enqueue(new String[]{bucketName, key, name}, listener);
    }

    /**
     * Local path, and the remote key once the name is registered.
     */
    @Override
    public ProgressState getUploadState(String name) {
        String[] transfer = transfers.get(name);
        // The key is null for an unregistered name, while the local path is always computed.
        return new ProgressState(getLocalPath(name), transfer == null ? null : transfer[1]);
    }

    @Override
    public String getRemoteUrl(String name) {
        // Returns the same path as getLocalPath.
        return getLocalPath(name);
    }

    @Override
    public String getBucketName(String name) {
        String[] transfer = transfers.get(name);
        // An unregistered name falls back to the sticker bucket.
        return transfer == null ? STICKER_BUCKET : transfer[0];
    }

    @Override
    public String getKeyName(String name) {
        String[] transfer = transfers.get(name);
        // An unregistered name is used as its own key.
        return transfer == null ? name : transfer[1];
    }

    /** A name in the stickers folder, or a path there already (a pack's sticker) as it is. */
    @Override
    public String getLocalPath(String name) {
        // Example: "a.png" gives STICKERS_DIR + "a.png", and STICKERS_DIR + "p/a.png" is returned
        // unchanged.
        return name.startsWith(STICKERS_DIR) ? name : STICKERS_DIR + name;
    }

    @Override
    public File getCachedFile(String key, Context context) {
        // Returns null, not a File, when nothing is cached under that key.
        File file = new File(context.getCacheDir(), key);
        return file.exists() ? file : null;
    }

    @Override
    public File getLocalFile(String key, Context context) {
        File file = new File(getLocalPath(key));
        // The stickers folder is checked first and the cache second; the result is null when
        // neither has the file.
        return file.exists() ? file : getCachedFile(key, context);
    }

    @Override
    public void addTransfer(FileTransferInfo transferInfo) {
        // Each call takes a fresh id, so adding the same info twice stores it under two ids.
        transferInfos.put(nextTransferId.getAndIncrement(), transferInfo);
    }

    @Override
    public void removeTransfer(FileTransferInfo st) {
        // Removing through the values view drops one entry equal to st, found by equals, whatever
        // its id.
        transferInfos.values().remove(st);
    }

    @Override
    public void clearTransfers() {
        transferInfos.clear();
        // Registrations, listeners and files on disk stay in place.
        groups.clear();
    }

    /**
     * Sticker files last modified before the date are deleted.
     */
    @Override
    public void clearTransfersBefore(long date) {
        // listFiles returns null when the folder is missing or can't be read, and that case is
        // handled as an empty folder.
        File[] stored = new File(STICKERS_DIR).listFiles();
        for (File file : stored == null ? new File[0] : stored) {
            // Only plain files are checked, so subfolders stay. The times are milliseconds since
            // the epoch, and a failed delete is ignored.
            if (file.isFile() && file.lastModified() < date) {
                file.delete();
            }
        }
    }

    @Override
    public void setTransferFlag(int eventId, boolean flag) {
        FileTransferInfo info = transferInfos.get(eventId);
        // An unknown id is silently ignored.
        if (info != null) {
            info.setDownloaded(flag);
        }
    }

    @Override
    public FileTransferInfo getTransferInfo(int transferId) {
        return transferInfos.get(transferId);
    }

    @Override
    public int getTransferIdByName(String fileName) {
        // Returns -1 for a name never registered. This position is not an id from addTransfer.
        return transferNames.indexOf(fileName);
    }

    @Override
    public void updateGroup(TransferGroup group, boolean sync) {
        // Duplicates are found with equals, so a group already listed is not added again.
        if (!groups.contains(group)) {
            groups.add(group);
        }
    }

    @Override
    public List<FileTransferInfo> getTransferInfos() {
        // A copy, so callers can iterate while the map changes.
        return new ArrayList<>(transferInfos.values());
    }

    @Override
    public List<TransferEvent> getTransferEvents(int entityId) {
        return new ArrayList<>();
    }

    @Override
    public ArrayList<TransferGroup> getTransferGroups() {
        return new ArrayList<>(groups);
    }

    @Override
    public ArrayList<DownloadRequest> getFileTransferList() {
        return new ArrayList<>();
    }

    @Override
    public boolean isTransferComplete(String file) {
        // A transfer counts as complete as soon as its local file exists.
        return new File(getLocalPath(file)).exists();
    }

    @Override
    public ServiceResult<StickersServiceResultItem> fetchStickers(String stickerUrl, String locale) {
        // The device's country comes from the default Locale, next to the locale passed in.
        return ZangiHttpClient.getInstance().getStickerPackageByCountry(stickerUrl, "android", locale, Locale.getDefault().getCountry(), false);
    }

    @Override
    public ServiceResult<StickersServiceResultItem> getStickersList(String language, String country) {
        return ZangiHttpClient.getInstance().getStickerPackageForLanguage(language, country, "android", false);
    }
}
