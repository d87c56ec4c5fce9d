/*
 * Builds transfer entries for a group conversation's two pictures, the avatar and the full image.
 * They are stored remotely in one bucket under "<uid>/profile/avatar" and "<uid>/profile/image",
 * and locally as avatar.png and image.png in a per-group folder. Downloads always yield both
 * entries and create the folder and empty files first, so each target exists. Uploads yield only
 * the files already on disk. The conversation id serves as the transfer key.
 */
package com.zalrebex.zangj.core.transfer2;

import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.contacts.Logger;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GroupAvatarTransfer extends BaseTransferHandler<Conversation, Long> {

    @Override
    public Long getTransferKey(Conversation conversation) {
        return conversation.getConversationId();
    }

    @Override
    public List<TransferInfo> fetchTransferInfo(Conversation conversation, boolean isDownload) {
        List<TransferInfo> transferInfos = new ArrayList<>();
        if (isDownload) {
            // For group uid "g7" this gives "g7/profile/avatar"; the same string is used as both
            // key and url.
            String remoteAvatar = conversation.getGroup().getUid() + "/profile/avatar";
            String fileAvatar = getAvatarPath(conversation);
            File file = new File(fileAvatar);
            TransferInfo info = new TransferInfo();
            info.setName("zangigroupfiletransfer");
            info.setBucket("zangigroupfiletransfer");
            info.setKey(remoteAvatar);
            info.setUrl(remoteAvatar);
            info.setFile(file);
            info.setFlag(false);
            transferInfos.add(info);

            String remoteImage = conversation.getGroup().getUid() + "/profile/image";
            String fileImage = getImagePath(conversation);
            File fileFile = new File(fileImage);
            TransferInfo info1 = new TransferInfo();
            info1.setName("zangigroupfiletransfer");
            info1.setBucket("zangigroupfiletransfer");
            info1.setKey(remoteImage);
            info1.setUrl(remoteImage);
            info1.setFile(fileFile);
            info1.setFlag(false);
            transferInfos.add(info1);
        } else {
            // Uploads can return zero, one or two entries; with zero, BaseTransferHandler starts
            // nothing and calls no listener.
            Logger.info(TAG, "uploading group avatars");
            String remoteAvatar = conversation.getGroup().getUid() + "/profile/avatar";
            String remoteImage = conversation.getGroup().getUid() + "/profile/image";
            String localAvatar = findAvatarPath(conversation);
            if (localAvatar != null) {
                TransferInfo info = new TransferInfo();
                info.setName("zangigroupfiletransfer");
                info.setBucket("zangigroupfiletransfer");
                info.setKey(remoteAvatar);
                info.setUrl(remoteAvatar);
                info.setFile(new File(localAvatar));
                info.setFlag(false);
                transferInfos.add(info);
            } else {
                Logger.error(TAG, "NO GROUP AVATAR FOUND TO UPLOAD");
            }
            String localImage = findImagePath(conversation);
            if (localImage != null) {
                TransferInfo info = new TransferInfo();
                info.setName("zangigroupfiletransfer");
                info.setBucket("zangigroupfiletransfer");
                info.setUrl(remoteImage);
                info.setKey(remoteImage);
                info.setFile(new File(localImage));
                info.setFlag(false);
                transferInfos.add(info);
            } else {
                Logger.error(TAG, "NO GROUP IMAGE FOUND TO UPLOAD");
            }
        }
        return transferInfos;
    }

    /**
     * Creates the group folder and an empty avatar file if they are missing and returns the file path.
     */
    private String getAvatarPath(Conversation c) {
        File folder = new File(StoragePaths.GROUP_IMAGES_DIR, c.getGroup().getUid());
        if (!folder.exists())
            folder.mkdirs();
        File file = new File(folder, "avatar.png");
        if (!file.exists()) {
            try {
                // A creation failure is only printed; the path is returned either way.
                file.createNewFile();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Same steps as getAvatarPath, for image.png.
     */
    private String getImagePath(Conversation c) {
        File folder = new File(StoragePaths.GROUP_IMAGES_DIR, c.getGroup().getUid());
        if (!folder.exists())
            folder.mkdirs();
        File file = new File(folder, "image.png");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return file.getAbsolutePath();
    }

    private String findAvatarPath(Conversation c) {
        String folder = StoragePaths.GROUP_IMAGES_DIR;
        String file = c.getGroup().getUid();
        // Built by plain concatenation, so this names the file getAvatarPath uses only when
        // GROUP_IMAGES_DIR ends with a separator.
        String path = folder + "" + file + "/avatar.png";
        File file1 = new File(path);

        if (!file1.exists()) {
            // Null makes fetchTransferInfo skip the avatar upload.
            path = null;
        }
        return path;
    }

    /**
     * Same lookup as findAvatarPath for image.png; null means no image entry.
     */
    private String findImagePath(Conversation c) {
        String folder = StoragePaths.GROUP_IMAGES_DIR;
        String file = c.getGroup().getUid();
        String path = folder + "" + file + "/image.png";
        File file1 = new File(path);

        if (!file1.exists()) {
            path = null;
        }
        return path;
    }
}
