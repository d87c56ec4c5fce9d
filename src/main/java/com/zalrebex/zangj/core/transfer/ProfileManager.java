package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.contact.Profile;

/**
 * The own profile and the avatars of profiles.
 */
public interface ProfileManager extends SyncService {
    Profile getMyProfile();

    void updateProfile(Profile profile);

    void refresh();

    void refreshProfile(String number, boolean force);

    void saveFacebookProfile(String firstName, String lastName, String imagePath);

    void sendProfileUpdate(String firstName, String lastName, String img, boolean withAvatar);

    boolean hasAvatar(String number, boolean thumb);

    boolean isAvatarAvailable(String number, boolean thumb);

    boolean requestAvatar(String ppUriSuffix, boolean thumb);

    void invalidateAvatar(String number);

    void clearAvatar(String number);

    void setAvatarFromPath(String path);

    void downloadAvatar(Profile profile, String number, String suffix);

    void removeAvatar(Profile profile, String number, String suffix);

    /**
     * Sends a contact card (the number under the name, with the card's file when there is one)
     * into the conversation; conversationType 1 is a group.
     */
    void sendContact(Long conversationId, String filePath, String number, String name, int conversationType);
}
