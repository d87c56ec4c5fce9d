/*
 * Profiles looked up by number string, requested from elsewhere, and their avatar files; in
 * ProfileNameUtils, thumb picks avatar.png over image.png.
 */
package com.zalrebex.zangj.core.manager;

import com.zalrebex.zangj.core.model.contact.Profile;

/**
 * Profiles by number and their files.
 */
public interface ProfileStore {
    Profile getProfile(String number);

    void requestProfile(String number);

    boolean hasAvatar(String number, boolean thumb);

    void downloadProfileFile(Profile profile, String number, String suffix);
}
