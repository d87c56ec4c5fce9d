/*
 * Builds transfer entries for a profile's small and original images, keyed by the profile's
 * number, in one bucket, with the remote path used as both key and url. For downloads, each local
 * target comes from getProfileFile, which checks that the path stays under the profile images
 * folder and then creates or empties the file. For uploads, entries point at the storage paths the
 * profile reports. An image with a null remote path gets no entry, so the list holds zero to two
 * items.
 */
package com.zalrebex.zangj.core.transfer2;

import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ProfileImageTransfer extends BaseTransferHandler<Profile, String> {

    @Override
    public String getTransferKey(Profile profile) {
        return profile.getNumber();
    }

    @Override
    public List<TransferInfo> fetchTransferInfo(Profile profile, boolean isDownload) {
        List<TransferInfo> transferInfos = new ArrayList<>();
        if (isDownload) {
            // Each image has its own try block, so a failure such as a path outside the folder
            // drops only that entry, and the failure is logged.
            try {
                if (profile.getSmallImageAwsRemotePath() != null) {
                    File smallProfileFile = getProfileFile(profile.getSmallImageAwsRemotePath(), profile.getNumber());
                    TransferInfo smallProfileInfo = new TransferInfo();
                    smallProfileInfo.setName("zangiprofile");
                    smallProfileInfo.setBucket("zangiprofile");
                    smallProfileInfo.setUrl(profile.getSmallImageAwsRemotePath());
                    smallProfileInfo.setFile(smallProfileFile);
                    smallProfileInfo.setFlag(false);
                    smallProfileInfo.setKey(profile.getSmallImageAwsRemotePath());
                    transferInfos.add(smallProfileInfo);
                }
            } catch (Exception e) {
                Logger.error(TAG, "fetchTransferInfo Exception = " + e.toString() + " getNumber = " + profile.getNumber() + " getSmallImageAwsRemotePath = " + profile.getSmallImageAwsRemotePath() + " getOriginalImageAwsRemotePath = " + profile.getOriginalImageAwsRemotePath());
            }
            try {
                if (profile.getOriginalImageAwsRemotePath() != null) {
                    File fullProfileFile = getProfileFile(profile.getOriginalImageAwsRemotePath(), profile.getNumber());
                    TransferInfo fullProfileInfo = new TransferInfo();
                    fullProfileInfo.setName("zangiprofile");
                    fullProfileInfo.setBucket("zangiprofile");
                    fullProfileInfo.setUrl(profile.getOriginalImageAwsRemotePath());
                    fullProfileInfo.setFile(fullProfileFile);
                    fullProfileInfo.setKey(profile.getOriginalImageAwsRemotePath());
                    fullProfileInfo.setFlag(false);
                    transferInfos.add(fullProfileInfo);
                }
            } catch (Exception e) {
                Logger.error(TAG, "fetchTransferInfo Exception = " + e.toString() + " getNumber = " + profile.getNumber() + " getSmallImageAwsRemotePath = " + profile.getSmallImageAwsRemotePath() + " getOriginalImageAwsRemotePath = " + profile.getOriginalImageAwsRemotePath());

            }
        } else {
            // Upload files are not checked for existence or containment here.
            if (profile.getSmallImageAwsRemotePath() != null) {
                File smallProfileFile = new File(profile.getSmallFilePathInStorage());
                TransferInfo smallProfileInfo = new TransferInfo();
                smallProfileInfo.setName("zangiprofile");
                smallProfileInfo.setBucket("zangiprofile");
                smallProfileInfo.setUrl(profile.getSmallImageAwsRemotePath());
                smallProfileInfo.setFile(smallProfileFile);
                smallProfileInfo.setKey(profile.getSmallImageAwsRemotePath());
                smallProfileInfo.setFlag(false);
                transferInfos.add(smallProfileInfo);
            }

            if (profile.getOriginalImageAwsRemotePath() != null) {
                File fullProfileFile = new File(profile.getOriginalFilePathInStorage());
                TransferInfo fullProfileInfo = new TransferInfo();
                fullProfileInfo.setName("zangiprofile");
                fullProfileInfo.setBucket("zangiprofile");
                fullProfileInfo.setUrl(profile.getOriginalImageAwsRemotePath());
                fullProfileInfo.setKey(profile.getOriginalImageAwsRemotePath());
                fullProfileInfo.setFile(fullProfileFile);
                fullProfileInfo.setFlag(false);
                transferInfos.add(fullProfileInfo);
            }
        }

        return transferInfos;
    }

    /**
     * The local name is the remote path plus ".png", e.g. remote "ab/cd" becomes
     * PROFILE_IMAGES_DIR + "ab/cd.png". A folder named after the number is also created, and both
     * paths must resolve inside the base folder or an IOException is thrown.
     */
    private File getProfileFile(String filename, String number) throws IOException {
        FileUtils.prepareStorage();
        String toFile = StoragePaths.PROFILE_IMAGES_DIR + filename + ".png";
        String toDirectory = StoragePaths.PROFILE_IMAGES_DIR + number + "/";
        File toFilePath = new File(toFile);
        File toDirs = new File(toDirectory);
        File baseDir = new File(StoragePaths.PROFILE_IMAGES_DIR);
        if (!isInsideDirectory(baseDir, toFilePath) || !isInsideDirectory(baseDir, toDirs)) {
            throw new IOException("Profile image path is outside of the profile images directory");
        }
        if (!toDirs.exists()) {
            boolean isdirectiorycreated = toDirs.mkdirs();
            Logger.debug(TAG, "createAndGetFileAndDirs isdirectorycreated = " + isdirectiorycreated);
        }

        // True means a fresh empty file was made. False means the file already existed and is
        // emptied below. This call throws if the file's parent folder is missing, which sends the
        // error to fetchTransferInfo's catch and drops the entry.
        boolean gNew = toFilePath.createNewFile();
        if (gNew) {
            return toFilePath;
        }

        // an already existing file is truncated by opening it for writing
        OutputStream toFileStream = null;
        try {
            toFileStream = new BufferedOutputStream(new FileOutputStream(toFilePath));
            if (toFileStream == null) {
                return toFilePath;
            }
        } catch (Exception e) {
            // A failure to open is logged and the path is still returned; an IOException from
            // close in the finally block propagates.
            Logger.error(TAG, "downloadProfileImageFromAmazon Exception = " + e.toString());
        } finally {
            if (toFileStream != null) {
                toFileStream.close();
                toFileStream = null;
            }
        }
        return toFilePath;
    }

    /**
     * Canonical paths resolve ".." and symlinks before the prefix test. For example, with base
     * "/x/p", the target "/x/p/../q.png" becomes "/x/q.png", which does not start with "/x/p/", so
     * the result is false.
     */
    private static boolean isInsideDirectory(File baseDir, File target) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator keeps "/x/p2/a.png" from counting as inside "/x/p". It also means
        // the base folder itself is not inside.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }
}
