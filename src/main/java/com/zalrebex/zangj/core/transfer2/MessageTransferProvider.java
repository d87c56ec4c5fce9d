/*
 * Builds transfer descriptors for a chat message's attached file, keyed by message id, for both
 * download and upload. Both directions pick the bucket, bucket path, bucket key and remote key
 * from the sender, the message id or rel, and whether the conversation is secret. Download chooses
 * a local directory and file name by message type, truncates or creates that file, and records its
 * path on the message. Upload locates the file to send, may compress videos first, and saves
 * status changes through the MessagingService account. Success returns one TransferInfo; failures
 * call markFileLoadFailed and return an empty list for download or null for upload.
 */
package com.zalrebex.zangj.core.transfer2;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.contacts.ContactUtils;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.media.CompressionParams;
import com.zalrebex.zangj.core.contacts.media.MediaCompressor;
import com.zalrebex.zangj.core.manager.impl.MessagingService;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiFileInfo;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MessageTransferProvider extends BaseTransferHandler<ZangiMessage, String> {

    /**
     * Source of the account, conversation lookup, failure marking and file-state notifications
     * used by both branches.
     */
    private MessagingService chatController;

    public MessageTransferProvider(MessagingService chatController) {
        setChatController(chatController);
    }

    private MessagingService getChatController() {
        return chatController;
    }

    private void setChatController(MessagingService chatController) {
        this.chatController = chatController;
    }

    @Override
    public String getTransferKey(ZangiMessage message) {
        return message.getMsgId();
    }

    @Override
    public List<TransferInfo> fetchTransferInfo(ZangiMessage message, boolean isDownload) {
        List<TransferInfo> fileInfo = new ArrayList<TransferInfo>();
        Logger.i(TAG, "_fetchTransferInfo_ _isDownload = " + isDownload);
        if(isDownload) {
            // A missing conversation is treated as non-secret.
            Conversation convxx = getChatController().getAccount().getConversation(message.getChat());
            boolean isSecretConv = false;
            if (convxx != null) {
                isSecretConv = convxx.isSecret();
            }

            // Default layout, e.g. bucket "b", sender "u1", message "m7" gives bucketPath "b/u1",
            // bucketKey "m7" and remote "u1/m7".
            String bucketPath = message.getPictureBucket(false) + "/" + ContactUtils.fromUserName(message.getFrom());
            String bucketKey = message.getMsgId();
            String bucket = message.getPictureBucket(false);
            String remote = ContactUtils.fromUserName(message.getFrom()) + "/" + message.getMsgId();
            // Secret chats use the secret bucket and the secret chat uid: bucketPath becomes
            // bucket/uid, bucketKey gains the sender prefix, and remote gains the uid prefix.
            // Thumbnails use rel in place of the message id only in this secret case.
            if (isSecretConv) {
                bucketPath = message.getPictureBucket(true) + "/" + convxx.getSecretChat().getUid();

                if (message.isThumbnailMessage()) {
                    bucketKey = ContactUtils.fromUserName(message.getFrom()) + "/" + message.getRel();
                    remote = convxx.getSecretChat().getUid() + "/" + ContactUtils.fromUserName(message.getFrom()) + "/" + message.getRel();
                } else {
                    bucketKey = ContactUtils.fromUserName(message.getFrom()) + "/" + message.getMsgId();
                    remote = convxx.getSecretChat().getUid() + "/" + ContactUtils.fromUserName(message.getFrom()) + "/" + message.getMsgId();
                }

                bucket = message.getPictureBucket(true);
            }
            // Used only in log messages.
            String filePath = message.getFileRemotePath();
            Logger.d(TAG, "!!!!! start download key=" + filePath);
            String fileName = message.getMsgId();
            String localPath = StoragePaths.FILES_DIR;
            File localFile = null;
            try {
                // Types not listed keep the bare message id as the name and stay in FILES_DIR.
                switch (message.getMsgType()) {
                    case FILE:
                        ZangiFileInfo info = new ObjectMapper().readValue(message.getMsgInfo(), new TypeReference<ZangiFileInfo>() {
                        });
                        // Only the last path component of the declared name is kept; empty, "." or
                        // ".." fall back to the message id.
                        fileName = new File(info.getFullFileName()).getName();
                        if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                            fileName = message.getMsgId();
                        }
                        // Checks for clashes in FILES_DIR, which is the directory FILE messages
                        // are saved to.
                        fileName = makeUniqueFileName(fileName);
                        break;
                    case VOICE:
                        fileName += ".m4a";
                        break;
                    case IMAGE:
                        fileName += ".jpg";
                        localPath = FileUtils.getMediaDir();
                        break;
                    case VIDEO:
                        fileName += ".mp4";
                        localPath = FileUtils.getMediaDir();
                        break;
                    case THUMB_IMAGE:
                        fileName += ".jpg";
                        localPath = FileUtils.getMediaDir();
                        break;
                    case THUMB_VIDEO:
                        fileName += ".mp4";
                        localPath = FileUtils.getMediaDir();
                        break;
                }

                // Returns null rather than an empty list, and does not mark the message as failed.
                if (!FileUtils.hasStoragePermission()) {
                    Logger.e(TAG, "CANT CREATE FILE NO PERMISSION");
                    return null;
                }

                localFile = new File(localPath, fileName);
                // Joined by plain concatenation while the File joins with a separator, so
                // localPath must end with a separator for the two paths to match.
                message.setFilePath(localPath + fileName);
                // Any earlier copy is discarded so the download starts from an empty file.
                if (localFile.exists()) {
                    boolean isdelete = localFile.delete();
                    Logger.i(TAG, "isdelete = " + isdelete);
                }
                // If the file could not be created because it still exists, opening a
                // FileOutputStream on it truncates it to zero length.
                if (!localFile.createNewFile()) {
                    OutputStream oStream = null;
                    try {
                        oStream = new BufferedOutputStream(new FileOutputStream(localFile));
                    } catch (Exception e) {
                        Logger.e(TAG, "ufferedOutputStream e = " + e.getMessage());
                    } finally {
                        if (oStream != null)
                            oStream.close();
                    }
                }

                TransferInfo transferInfo = new TransferInfo();
                transferInfo.setBucketPath(bucketPath);
                transferInfo.setBucket(bucket);
                transferInfo.setRemoteKey(remote);
                transferInfo.setBucketKey(bucketKey);
                transferInfo.setFile(localFile);
                transferInfo.setCompleted(false);
                fileInfo.add(transferInfo);
            } catch (Exception e) {
                getChatController().markFileLoadFailed(message);
                Logger.e(TAG, e.getMessage());
                Logger.e(TAG, "!!!!!Fail to download file down" + filePath);
                if (localFile != null && !localFile.delete()) {
                    Logger.e(TAG, "!!!!!Fail file can not be deleted" + StoragePaths.FILES_DIR + fileName);
                }
            }
        } else {
            Conversation convxx = getChatController().getAccount().getConversation(message.getChat());
            boolean IsSecretConv = false;
            if (convxx != null) {
                IsSecretConv = convxx.isSecret();
            } else {
                Logger.i(TAG, "zangiConversation is null");
            }

            File currentFile = null;
            // Ordinals 1, 2, 19 and 20 send the temp copy, and 2 and 20 are the ones the
            // compression step treats as video. Ordinals not listed leave currentFile null.
            switch (message.getMsgTypeOrdinal()) {
                case 1:
                case 2:
                case 19:
                case 20:
                    currentFile = new File(message.getTmpFilePath());

                    if(!currentFile.exists()) {
                        try {
                            String fileCopyName = message.getMsgId() + message.getFileName();

                            // When the temp copy is missing it is made from the message's file
                            // path, and currentFile is rebuilt only if copyFile succeeds. An
                            // IOException is only printed, and the missing temp file then fails
                            // the existence check further down.
                            if (FileUtils.copyFile(ZangiApplication.getContext(), message.getFilePath(), fileCopyName)) {
                                currentFile = new File(message.getTmpFilePath());
                            }
                        } catch (IOException e) {
                            ThrowableExtension.printStackTrace(e);
                        }
                    }
                    break;
                case 4:
                    currentFile = new File(message.getFilePath());
                    break;
                case 6:
                    currentFile = new File(message.getFilePath());
                    break;
            }
            try {
                // Holds the bucket name, later stored with setBucket.
                String filePath = message.getPictureBucket(false);
                String bucketPath = message.getPictureBucket(false) + "/" + ContactUtils.fromUserName(message.getFrom());
                String bucketKey;
                String remote;

                // Unlike download, thumbnails use rel here even outside secret chats.
                if(message.isThumbnailMessage()){
                    bucketKey = message.getRel();
                    remote = ContactUtils.fromUserName(message.getFrom()) + "/" + message.getRel();
                }else {
                    bucketKey = message.getMsgId();
                    remote = ContactUtils.fromUserName(message.getFrom()) + "/" + message.getMsgId();
                }

                if(IsSecretConv){
                    bucketPath = message.getPictureBucket(true) + "/" + convxx.getSecretChat().getUid();
                    if(message.isThumbnailMessage()) {
                        remote = convxx.getSecretChat().getUid() + "/" + ContactUtils.fromUserName(message.getFrom()) + "/" + message.getRel();
                        bucketKey =  ContactUtils.fromUserName(message.getFrom()) + "/" + message.getRel();
                    }else {
                        remote = convxx.getSecretChat().getUid() + "/" + ContactUtils.fromUserName(message.getFrom()) + "/" + message.getMsgId();
                        bucketKey =  ContactUtils.fromUserName(message.getFrom()) + "/" + message.getMsgId();
                    }
                    filePath = message.getPictureBucket(true);
                }
                // videos are compressed first unless the file already reports a video track
                if (message.getMsgTypeOrdinal() == 2 || message.getMsgTypeOrdinal() == 20) {
                    // Any non-null HAS_VIDEO value counts as valid. setDataSource throwing on an
                    // unreadable file goes to the outer catch; the retriever is released either
                    // way.
                    boolean isValid = false;
                    if (currentFile != null) {
                        if (currentFile.exists()) {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            try {
                                retriever.setDataSource(ZangiApplication.getContext(), Uri.fromFile(currentFile));
                                String hasVideo = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                                isValid = hasVideo != null;
                            } finally {
                                retriever.release();
                            }
                        }
                    }
                    if (!isValid) {
                        // Busy compressor: status -5 is saved and null is returned without marking
                        // the load failed.
                        if (MediaCompressor.getInstance().isBusy()) {
                            message.setStatus(-5);
                            getChatController().getAccount().updateMessage(message);
                            return null;
                        } else {
                            // Status -4 is saved before compressing; prepare fills the original
                            // and result bitrates used next.
                            message.setStatus(-4);
                            getChatController().getAccount().updateMessage(message);
                            CompressionParams compressionParams = new CompressionParams();
                            compressionParams.outputPath = message.getTmpFilePath();
                            compressionParams.inputPath = message.getFilePath();
                            compressionParams.message = message;
                            MediaCompressor.getInstance().prepare(compressionParams, message.getFilePath());

                            boolean conversionResult;
                            // Conversion runs only when the bitrate would change and the SDK is 18
                            // or higher; otherwise the original file at getFilePath is sent as is.
                            if (compressionParams.resultBitrate != compressionParams.originalBitrate && Build.VERSION.SDK_INT >= 18) {
                                compressionParams.source = MediaCompressor.getInstance().createSource(compressionParams);
                                conversionResult = MediaCompressor.getInstance().convert(compressionParams);
                            } else {
                                currentFile = new File(message.getFilePath());
                                conversionResult = true;
                            }
                            if (!conversionResult) {
                                message.setStatus(-5);
                                getChatController().getAccount().updateMessage(message);
                                getChatController().onFileStateUpdate(0, MessagingService.FileState.COMPRESS_FAILED, message.getMsgId(), message.getMsgTypeOrdinal());
                                return null;
                            } else {
                                // In the converted case currentFile still points at the temp path,
                                // which is the compressor's output, so the compressed size is
                                // recorded.
                                if (currentFile != null) {
                                    message.setFileSize(currentFile.length());
                                }
                                getChatController().getAccount().updateMessage(message);
                                getChatController().onFileStateUpdate(0, MessagingService.FileState.COMPRESSED, message.getMsgId(), message.getMsgTypeOrdinal());
                            }
                        }
                    }
                }
                // Status -2 is saved before the existence check, so a missing file leaves the
                // message saved at -2 and then marked failed.
                message.setStatus(-2);
                getChatController().getAccount().updateMessage(message);
                // A null currentFile passes this check and is stored in the TransferInfo as null.
                if ((currentFile != null && !currentFile.exists())) {
                    throw new Exception("FILE TO SEND DOES NOT EXIST");
                }

                TransferInfo transferInfo = new TransferInfo();
                transferInfo.setBucketPath(bucketPath);
                transferInfo.setBucket(filePath);
                transferInfo.setRemoteKey(remote);
                transferInfo.setBucketKey(bucketKey);
                transferInfo.setFile(currentFile);
                transferInfo.setCompleted(false);
                fileInfo.add(transferInfo);
            } catch (Exception e) {
                Logger.e(TAG, "!!!!!Fail file upload");
                getChatController().markFileLoadFailed(message);
                fileInfo = null;
                Logger.i(TAG, e.getMessage(), e);
            }
        }
        return fileInfo;
    }

    /**
     * Adds " (n)" before the last extension until no such file exists in FILES_DIR. If
     * "report.pdf" and "report (1).pdf" exist, it returns "report (2).pdf"; "notes" becomes "notes
     * (1)", and ".cfg" becomes " (1).cfg".
     */
    public static String makeUniqueFileName(String fileName) {
        int count = 0;
        int dotIndex = fileName.lastIndexOf(".");
        String justName = dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName;
        String extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
        File file = new File(StoragePaths.FILES_DIR + fileName);
        while (file.exists()) {
            count++;
            fileName = justName + " (" + count + ")" + extension;
            file = new File(StoragePaths.FILES_DIR + fileName);
        }

        return fileName;
    }
}
