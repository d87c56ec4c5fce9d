package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.model.contact.Profile;

/**
 * Sounds (a loaded sound, ringing, in-call audio mode) and the profile cache.
 */
public interface SoundService extends ServiceModule {
    void loadSound(int resId);

    void playLoadedSound();

    /**
     * Loads the raw resource and plays it.
     */
    void playSound(int resId);

    /**
     * A short vibration, as a key press gives.
     */
    void vibrate();

    /**
     * The dial key's tone: 0-9, 10 for '*', 11 for '#'.
     */
    void playDtmf(int digit);

    void onRingerModeChanged();

    boolean isRinging();

    void stopRinging();

    boolean isInCallAudioMode();

    void setInCallAudioMode(boolean inCall);

    /**
     * The raw sounds the app plays: message deleted, message received, the ringtone of an
     * incoming call, the one heard during a call, the call's end and hold.
     */
    void setDeleteSound(int resId);

    void setSmsSound(int resId);

    void setRingtone(int resId);

    void setInCallRingtone(int resId);

    void setCallEndSound(int resId);

    void setHoldSound(int resId);

    void playRingtone();

    void stopRingtone();

    void playBusyTone();

    void playCallEndSound();

    void playHoldSound();

    void stopHoldSound();

    void stopAllSounds();

    /**
     * Audio routing for a call that is coming in or going out, and its release.
     */
    void prepareIncomingAudio();

    void prepareOutgoingAudio();

    void releaseAudio();

    /**
     * The tone the caller hears while the other side rings.
     */
    Tone getRingbackTone();

    interface Tone {
        void start();

        void stop();
    }

    Profile getMyProfile();

    Profile getProfile(String number);

    Profile loadProfile(String number);

    Profile getCachedProfile(String number);

    void cacheProfile(String number, Profile profile);

    void requestProfile(String number);

    boolean hasAvatar(String number, boolean thumb);

    void downloadAvatar(Profile profile, String number, String suffix);

    void uploadAvatar(Profile profile, String path, String number, String suffix);
}
