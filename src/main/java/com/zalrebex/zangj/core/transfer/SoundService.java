package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.contact.Profile;

/**
 * Sounds (a loaded sound, ringing, in-call audio mode) and the profile cache.
 */
public interface SoundService extends ServiceModule {
    void loadSound(int resId);

    void playLoadedSound();

    void onRingerModeChanged();

    boolean isRinging();

    void stopRinging();

    boolean isInCallAudioMode();

    void setInCallAudioMode(boolean inCall);

    Profile getMyProfile();

    Profile getProfile(String number);

    Profile loadProfile(String number);

    Profile getCachedProfile(String number);

    void cacheProfile(String number, Profile profile);

    void requestProfile(String number);

    boolean hasAvatar(String number, boolean thumb);

    void downloadAvatar(Profile profile, String number, String suffix);

    void uploadAvatar(Profile profile, String number, String path, String suffix);
}
