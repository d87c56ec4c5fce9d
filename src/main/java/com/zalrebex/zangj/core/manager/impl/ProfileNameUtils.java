package com.zalrebex.zangj.core.manager.impl;

import android.content.Intent;
import android.os.AsyncTask;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.ZangiEngine2;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.manager.ProfileStore;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.model.http.ServiceResult;
import com.zalrebex.zangj.core.model.http.ServiceResultEnum;
import com.zalrebex.zangj.core.model.http.UserProfileObject;
import com.zalrebex.zangj.core.model.sms.Conversation;
import com.zalrebex.zangj.core.model.sms.ZangiMessage;
import com.zalrebex.zangj.core.services.ProfileUpdatedListener;
import com.zalrebex.zangj.core.transfer.api.TransferListener;
import com.zalrebex.zangj.core.transfer.ProfileManager;
import com.zalrebex.zangj.core.transfer2.ProfileImageTransfer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Profiles by number: a cache over the stored profiles, the own profile (sent to the server on
 * change) and the avatars under StoragePaths.PROFILE_DIR/number/ (avatar.png small, image.png
 * full), which ProfileImageTransfer moves. Also the display name of a profile.
 */
public class ProfileNameUtils extends ManagerBase implements ProfileManager, ProfileStore {
    private static final String TAG = ProfileNameUtils.class.getSimpleName();
    private static final String USERNAME_KEY = "IDENTITY_USERNAME.com.beint.zangj.core.c.b";
    private static final ProfileNameUtils INSTANCE = new ProfileNameUtils();
    private final Map<String, Profile> profiles = new ConcurrentHashMap<>();
    private final ProfileImageTransfer imageTransfer = new ProfileImageTransfer();

    public static ProfileNameUtils getInstance() {
        return INSTANCE;
    }

    /**
     * "First Last" from the names that are set, or fallback when the profile is null or has none.
     */
    public static String getDisplayName(Profile profile, String fallback) {
        if (profile == null) {
            return fallback;
        }
        String first = profile.getFirstName() == null ? "" : profile.getFirstName().trim();
        String last = profile.getLastName() == null ? "" : profile.getLastName().trim();
        String name = (first + " " + last).trim();
        return name.isEmpty() ? fallback : name;
    }

    public static String getProfileName(Profile profile, String fallback) {
        return getDisplayName(profile, fallback);
    }

    public static String avatarPath(String number, boolean thumb) {
        return StoragePaths.PROFILE_DIR + number + (thumb ? "/avatar.png" : "/image.png");
    }

    @Override
    public boolean stop() {
        profiles.clear();
        return true;
    }

    /**
     * The cached profile, else the stored one (then cached); null for neither.
     */
    @Override
    public Profile getProfile(String number) {
        if (number == null) {
            return null;
        }
        Profile profile = profiles.get(number);
        if (profile == null) {
            profile = getAccount().getProfile(number);
            if (profile != null) {
                profiles.put(number, profile);
            }
        }
        return profile;
    }

    @Override
    public Profile findProfile(String number) {
        return getProfile(number);
    }

    public Profile getCachedProfile(String number) {
        return number == null ? null : profiles.get(number);
    }

    public void cacheProfile(String number, Profile profile) {
        if (number != null && profile != null) {
            profiles.put(number, profile);
        }
    }

    /**
     * Fetches the number's profile from the server in the background; the own profile exists at
     * once, to be filled in.
     */
    @Override
    public void requestProfile(final String number) {
        if (number != null) {
            if (number.equals(getPreferences().getString(USERNAME_KEY, null))) {
                getMyProfile();
            }
            ZangiApplication.getMainExecutorService().execute(new Runnable() {
                @Override
                public void run() {
                    fetchProfile(number);
                }
            });
        }
    }

    /**
     * The server's names and image of the number are stored, and an image that is new or not here
     * is downloaded; for the own number, LOAD_PROFILE_AT_FIRST hands them to the profile screen
     * when there are any. Names stored here while the server answered (typed on the profile step)
     * are newer than its answer and stay. The stored profile when the server answers none.
     */
    private Profile fetchProfile(String number) {
        String asked = getDisplayName(getProfile(number), null);
        ServiceResult<UserProfileObject> result = ZangiHttpClient.getInstance().getProfile(number, false);
        if (result == null || !result.isOk() || result.getBody() == null) {
            Logger.error(TAG, "no profile of " + number + ": " + (result != null ? result.getMessage() : null));
            return getProfile(number);
        }
        UserProfileObject answer = result.getBody();
        Profile profile = getProfile(number);
        if (profile == null) {
            profile = new Profile(number);
        }
        boolean hasImage = answer.getImg() != null && !answer.getImg().isEmpty();
        if (hasImage && !answer.getImg().equals(profile.getImg())) {
            profile.setState(1);
        }
        if (Objects.equals(asked, getDisplayName(profile, null))) {
            profile.setFirstName(answer.getfName());
            profile.setLastName(answer.getlName());
        }
        profile.setImg(answer.getImg());
        updateProfile(profile);
        if (hasImage && (profile.getState() == 1 || !hasAvatar(number, true))) {
            downloadAvatar(profile, number, "avatar");
        }
        if (number.equals(getPreferences().getString(USERNAME_KEY, null)) && (hasImage || getDisplayName(profile, null) != null)) {
            Intent loaded = new Intent("com.zalrebex.zangj.LOAD_PROFILE_AT_FIRST");
            loaded.putExtra("com.zalrebex.zangj.PROFILE_PICTURE_USER_NUMBER", number);
            loaded.putExtra("com.zalrebex.zangj.PROFILE_PICTURE_URI", avatarPath(number, true));
            loaded.putExtra("com.zalrebex.zangj.PROFILE_PICTURE_HASH", profile.getImg());
            loaded.putExtra("com.zalrebex.zangj.LOAD_PROFILE_AT_FIRST_NAME ", profile.getFirstName());
            loaded.putExtra("com.zalrebex.zangj.LOAD_PROFILE_AT_FIRST_LAST_NAME", profile.getLastName());
            ZangiApplication.getContext().sendBroadcast(loaded);
        }
        return profile;
    }

    @Override
    public void refresh() {
        profiles.clear();
    }

    @Override
    public void refreshProfile(String number, boolean force) {
        if (force || getCachedProfile(number) == null) {
            requestProfile(number);
        }
    }

    /**
     * The profile of the registered user, null before registration.
     */
    @Override
    public Profile getMyProfile() {
        String myNumber = getPreferences().getString(USERNAME_KEY, null);
        if (myNumber == null) {
            return null;
        }
        Profile profile = getProfile(myNumber);
        if (profile == null) {
            profile = new Profile(myNumber);
            profiles.put(myNumber, profile);
        }
        return profile;
    }

    /**
     * Caches and stores the profile; registration passes null when the user has none yet.
     */
    @Override
    public void updateProfile(Profile profile) {
        if (profile != null) {
            cacheProfile(profile.getNumber(), profile);
            getAccount().saveProfile(profile);
        }
    }

    /**
     * Sends the names and image to the server in the background; the own profile takes them once
     * the server accepts them, and its avatar is uploaded when withAvatar is set.
     */
    @Override
    public void sendProfileUpdate(final String firstName, final String lastName, final String img, final boolean withAvatar) {
        ZangiApplication.getMainExecutorService().execute(new Runnable() {
            @Override
            public void run() {
                // the form post can't carry a null value: a profile without an image sends it empty
                ServiceResult<Boolean> result = ZangiHttpClient.getInstance().editProfile(firstName, lastName, img != null ? img : "", false);
                Profile profile = getMyProfile();
                if (result == null || result.getStatus() != ServiceResultEnum.SUCCESS || profile == null) {
                    Logger.error(TAG, "profile update not accepted: " + (result != null ? result.getStatus() : null));
                    return;
                }
                profile.setFirstName(firstName);
                profile.setLastName(lastName);
                profile.setImg(img);
                updateProfile(profile);
                if (withAvatar) {
                    imageTransfer.enqueueWithPriority(withImagePaths(profile), avatarListener(profile.getNumber()), 0);
                }
            }
        });
    }

    @Override
    public void saveFacebookProfile(String firstName, String lastName, String imagePath) {
        if (imagePath != null) {
            setAvatarFromPath(imagePath);
        }
        Profile profile = getMyProfile();
        sendProfileUpdate(firstName, lastName, profile != null ? profile.getImg() : null, false);
    }

    @Override
    public boolean hasAvatar(String number, boolean thumb) {
        return number != null && new File(avatarPath(number, thumb)).exists();
    }

    @Override
    public boolean isAvatarAvailable(String number, boolean thumb) {
        return hasAvatar(number, thumb);
    }

    /**
     * True when the avatar is here; otherwise its download starts and this returns false.
     */
    @Override
    public boolean requestAvatar(String ppUriSuffix, boolean thumb) {
        if (hasAvatar(ppUriSuffix, thumb)) {
            return true;
        }
        downloadAvatar(getProfile(ppUriSuffix), ppUriSuffix, null);
        return false;
    }

    /**
     * Deletes both avatar files, so the next request downloads them again.
     */
    @Override
    public void invalidateAvatar(String number) {
        FileUtils.deleteFile(avatarPath(number, true), false);
        FileUtils.deleteFile(avatarPath(number, false), false);
    }

    @Override
    public void clearAvatar(String number) {
        invalidateAvatar(number);
    }

    /**
     * The picture at path becomes the own avatar to save: it is kept as PROFILE_DIR/temp/image.png,
     * which the profile screen uploads, and PROFILE_PICTURE_INTENT shows it there under a new
     * image hash.
     */
    @Override
    public void setAvatarFromPath(String path) {
        Profile profile = getMyProfile();
        String picked = StoragePaths.PROFILE_DIR + "temp/image.png";
        try {
            if (profile != null && FileUtils.copyFile(ZangiApplication.getContext(), path, picked)) {
                ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.zangj.PROFILE_PICTURE_INTENT")
                        .putExtra("com.zalrebex.zangj.PROFILE_PICTURE_USER_NUMBER", profile.getNumber())
                        .putExtra("com.zalrebex.zangj.PROFILE_PICTURE_URI", picked)
                        .putExtra("com.zalrebex.zangj.PROFILE_PICTURE_HASH", Long.toHexString(System.currentTimeMillis())));
            }
        } catch (IOException e) {
            Logger.error(TAG, "avatar " + path + " not copied", e);
        }
    }

    private static void copyAvatar(String path, String number) {
        new File(StoragePaths.PROFILE_DIR + number).mkdirs();
        try {
            FileUtils.copyFile(ZangiApplication.getContext(), path, avatarPath(number, true));
            FileUtils.copyFile(ZangiApplication.getContext(), path, avatarPath(number, false));
        } catch (IOException e) {
            Logger.error(ProfileNameUtils.class.getSimpleName(), "avatar " + path + " not copied", e);
        }
    }

    @Override
    public void downloadAvatar(Profile profile, String number, String suffix) {
        if (profile != null) {
            imageTransfer.enqueue(withImagePaths(profile), avatarListener(profile.getNumber()));
        }
    }

    /**
     * A profile that names an image has its two avatar files here (avatarPath) and at
     * "number/avatar" and "number/image" in the file store.
     */
    private static Profile withImagePaths(Profile profile) {
        if (profile.getImg() != null && !profile.getImg().isEmpty()) {
            profile.setSmallFilePathInStorage(avatarPath(profile.getNumber(), true));
            profile.setOriginalFilePathInStorage(avatarPath(profile.getNumber(), false));
            profile.setSmallImageAwsRemotePath(profile.getNumber() + "/avatar");
            profile.setOriginalImageAwsRemotePath(profile.getNumber() + "/image");
        }
        return profile;
    }

    /**
     * Once the number's small avatar has moved, PROFILE_PICTURE_INTENT tells the screens where it
     * is.
     */
    private static TransferListener avatarListener(final String number) {
        return new TransferListener() {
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
            public void onComplete(int transferId, String path) {
                if (path.endsWith("avatar.png")) {
                    ZangiApplication.getContext().sendBroadcast(new Intent("com.zalrebex.zangj.PROFILE_PICTURE_INTENT")
                            .putExtra("com.zalrebex.zangj.PROFILE_PICTURE_USER_NUMBER", number)
                            .putExtra("com.zalrebex.zangj.PROFILE_PICTURE_URI", path)
                            .putExtra("com.zalrebex.zangj.PROFILE_PICTURE_TYPE", "avatar"));
                }
            }

            @Override
            public void onError(int transferId) {
                Logger.error(TAG, "avatar of " + number + " not transferred");
            }
        };
    }

    @Override
    public void downloadProfileFile(Profile profile, String number, String suffix) {
        downloadAvatar(profile, number, suffix);
    }

    /**
     * The picture at path becomes the own avatar: the profile goes to the server, then the avatar
     * is uploaded.
     */
    public void uploadAvatar(Profile profile, String path, String number, String suffix) {
        copyAvatar(path, number);
        sendProfileUpdate(profile.getFirstName(), profile.getLastName(), profile.getImg(), true);
    }

    @Override
    public void removeAvatar(Profile profile, String number, String suffix) {
        clearAvatar(number);
        if (profile != null) {
            profile.setImg(null);
            updateProfile(profile);
            sendProfileUpdate(profile.getFirstName(), profile.getLastName(), null, false);
        }
    }

    /**
     * The card is built as the forward screen builds one (type 4: name as text and description,
     * number as info, a file) and goes through the messaging service; with no file given, its
     * file is a vCard of the name and number.
     */
    @Override
    public void sendContact(Long conversationId, String filePath, String number, String name, int conversationType) {
        Conversation conversation = conversationId == null ? null : getAccount().findConversationById(conversationId);
        if (conversation == null) {
            return;
        }
        String chat = conversation.getConversationJid();
        boolean isGroup = conversationType == 1;
        ZangiMessage card = new ZangiMessage();
        long time = System.currentTimeMillis();
        if (filePath == null) {
            File vCard = new File(StoragePaths.FILES_DIR, "contact" + time + ".vcf");
            try {
                vCard.getParentFile().mkdirs();
                Files.write(vCard.toPath(), ("BEGIN:VCARD\nVERSION:3.0\nFN:" + name + "\nTEL:" + number
                        + "\nEND:VCARD\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage(), e);
                return;
            }
            filePath = vCard.getPath();
        }
        card.setTime(time);
        card.setMsgId("msgId" + time);
        card.setTo(chat);
        card.setChat(chat);
        card.setMsg(name);
        card.setMsgInfo(number);
        card.setFileDescription(name);
        card.setFilePath(filePath);
        card.setMsgTypeByInt(4);
        card.setFrom(getPreferences().getString(USERNAME_KEY, null));
        card.setIncoming(false);
        if (isGroup) {
            card.setBaseType(ZangiMessage.MessageBaseType.GROUP_CHAT);
        }
        card.setGroup(isGroup);
        ZangiEngine2.getInstance().getMessagingService().sendContactMessage(card);
    }

    /**
     * Requests the number's profile off the main thread; the listener hears once there is one.
     */
    public class ProfileTask extends AsyncTask<Void, Void, Profile> {
        private final String number;
        private final ProfileUpdatedListener listener;

        public ProfileTask(String number, ProfileUpdatedListener listener) {
            this.number = number;
            this.listener = listener;
        }

        @Override
        protected Profile doInBackground(Void... params) {
            return fetchProfile(number);
        }

        @Override
        protected void onPostExecute(Profile profile) {
            if (profile != null && listener != null) {
                listener.onProfileUpdated();
            }
        }
    }
}
