package com.zalrebex.zangj.core.transfer.impl;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.manager.impl.ManagerBase;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.transfer.SoundService;

/**
 * The device's audio mode (ringing, in call) and one loaded sound; its profile methods are
 * ProfileNameUtils'.
 */
public class SoundServiceImpl extends ManagerBase implements SoundService {
    private static final SoundServiceImpl INSTANCE = new SoundServiceImpl();
    private MediaPlayer loadedSound;

    public static SoundServiceImpl getInstance() {
        return INSTANCE;
    }

    private static AudioManager audio() {
        return ZangiApplication.getAudioManager();
    }

    private static ProfileNameUtils profiles() {
        return ProfileNameUtils.getInstance();
    }

    @Override
    public synchronized boolean stop() {
        if (loadedSound != null) {
            loadedSound.release();
            loadedSound = null;
        }
        return true;
    }

    /**
     * Loads the raw resource in place of the sound loaded before.
     */
    @Override
    public synchronized void loadSound(int resId) {
        stop();
        loadedSound = MediaPlayer.create(ZangiApplication.getContext(), resId);
    }

    /**
     * Plays the loaded sound from its start, unless the ringer is silent or on vibrate.
     */
    @Override
    public synchronized void playLoadedSound() {
        if (loadedSound != null && audio().getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            loadedSound.seekTo(0);
            loadedSound.start();
        }
    }

    /**
     * A ringer turned silent or to vibrate stops the ringing.
     */
    @Override
    public void onRingerModeChanged() {
        if (audio().getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            stopRinging();
        }
    }

    @Override
    public boolean isRinging() {
        return audio().getMode() == AudioManager.MODE_RINGTONE;
    }

    @Override
    public void stopRinging() {
        if (isRinging()) {
            audio().setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public boolean isInCallAudioMode() {
        return audio().getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }

    @Override
    public void setInCallAudioMode(boolean inCall) {
        audio().setMode(inCall ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    }

    @Override
    public Profile getMyProfile() {
        return profiles().getMyProfile();
    }

    @Override
    public Profile getProfile(String number) {
        return profiles().getProfile(number);
    }

    @Override
    public Profile loadProfile(String number) {
        return profiles().getProfile(number);
    }

    @Override
    public Profile getCachedProfile(String number) {
        return profiles().getCachedProfile(number);
    }

    @Override
    public void cacheProfile(String number, Profile profile) {
        profiles().cacheProfile(number, profile);
    }

    @Override
    public void requestProfile(String number) {
        profiles().requestProfile(number);
    }

    @Override
    public boolean hasAvatar(String number, boolean thumb) {
        return profiles().hasAvatar(number, thumb);
    }

    @Override
    public void downloadAvatar(Profile profile, String number, String suffix) {
        profiles().downloadAvatar(profile, number, suffix);
    }

    @Override
    public void uploadAvatar(Profile profile, String number, String path, String suffix) {
        profiles().uploadAvatar(profile, number, path, suffix);
    }
}
