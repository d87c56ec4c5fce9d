/*
 * Plays the app's call and notification sounds and switches the device's audio mode through a
 * single shared instance. The setters only store raw resource ids; play() turns an id into a
 * MediaPlayer when the sound is needed and skips an id of 0. The ringtone and hold players and the
 * tone generators are created lazily and kept in fields, so a repeated start does not stack a
 * second sound. The ringtone, hold and loaded players and the ringback generator are released and
 * nulled by their stop methods, and synchronized blocks guard those fields.
 */
package com.zalrebex.zangj.core.transfer.impl;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.manager.impl.ManagerBase;
import com.zalrebex.zangj.core.manager.impl.ProfileNameUtils;
import com.zalrebex.zangj.core.model.contact.Profile;
import com.zalrebex.zangj.core.transfer.SoundService;

/**
 * The device's audio mode (ringing, in call), the app's sounds (each a raw resource set by the
 * app) and one loaded sound; its profile methods are ProfileNameUtils'.
 */
public class SoundServiceImpl extends ManagerBase implements SoundService {
    private static final SoundServiceImpl INSTANCE = new SoundServiceImpl();
    /**
     * Milliseconds of vibration for each key press.
     */
    private static final int KEY_VIBRATION_MS = 30;
    /**
     * Each DTMF tone lasts this many milliseconds and then stops by itself.
     */
    private static final int DTMF_TONE_MS = 150;
    /**
     * The player of the last loadSound, replaced by the next loadSound and released by stop.
     */
    private MediaPlayer loadedSound;
    /**
     * isRinging reports whether this is set; stopRingtone releases it and clears it.
     */
    private MediaPlayer ringtonePlayer;
    private MediaPlayer holdPlayer;
    private ToneGenerator dtmfGenerator;
    private ToneGenerator busyGenerator;
    private ToneGenerator ringbackGenerator;
    /**
     * Raw resource ids set by the app; the default 0 means no sound, and play() then creates no
     * player.
     */
    private int deleteSound;
    private int smsSound;
    private int ringtone;
    private int inCallRingtone;
    private int callEndSound;
    private int holdSound;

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
        // Only the loaded sound is released here; the ringtone and hold players have their own
        // stop methods, which stopAllSounds calls along with this one.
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
        // The previous player is released before the new one is created, so at most one loaded
        // sound is alive; MediaPlayer.create returns null when it can't play the resource, which
        // playLoadedSound checks.
        stop();
        loadedSound = MediaPlayer.create(ZangiApplication.getContext(), resId);
    }

    /**
     * Plays the loaded sound from its start, unless the ringer is silent or on vibrate.
     */
    @Override
    public synchronized void playLoadedSound() {
        // In the silent or vibrate ringer modes the sound is skipped without notice.
        if (loadedSound != null && audio().getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            // Seeking to 0 lets the same loaded sound play again from its start after it has
            // finished once.
            loadedSound.seekTo(0);
            loadedSound.start();
        }
    }

    @Override
    public void playSound(int resId) {
        loadSound(resId);
        playLoadedSound();
    }

    @Override
    public void vibrate() {
        ZangiApplication.getVibratorManager().vibrate(KEY_VIBRATION_MS);
    }

    /**
     * ToneGenerator's DTMF tones are numbered as the keys are: TONE_DTMF_S (10) is '*', TONE_DTMF_P
     * (11) is '#'.
     */
    @Override
    public synchronized void playDtmf(int digit) {
        if (dtmfGenerator == null) {
            // Created on the first key press and reused for later keys.
            dtmfGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);
        }
        // For example, digit 5 plays TONE_DTMF_0 + 5, the tone of key 5; giving a duration makes
        // the tone end without a stopTone call.
        dtmfGenerator.startTone(ToneGenerator.TONE_DTMF_0 + digit, DTMF_TONE_MS);
    }

    /**
     * A ringer turned silent or to vibrate stops the ringing.
     */
    @Override
    public void onRingerModeChanged() {
        // Both vibrate and silent stop the ringing; switching back to normal does not start it
        // again.
        if (audio().getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            stopRinging();
        }
    }

    @Override
    public synchronized boolean isRinging() {
        return ringtonePlayer != null;
    }

    @Override
    public void stopRinging() {
        stopRingtone();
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
    public void setDeleteSound(int resId) {
        deleteSound = resId;
    }

    @Override
    public void setSmsSound(int resId) {
        smsSound = resId;
    }

    @Override
    public void setRingtone(int resId) {
        ringtone = resId;
    }

    @Override
    public void setInCallRingtone(int resId) {
        inCallRingtone = resId;
    }

    @Override
    public void setCallEndSound(int resId) {
        callEndSound = resId;
    }

    @Override
    public void setHoldSound(int resId) {
        holdSound = resId;
    }

    /**
     * A player of the raw resource, null when none is set or it can't be played.
     */
    private static MediaPlayer play(int resId, boolean looping) {
        // A zero id skips MediaPlayer.create, and create returns null for a resource it can't
        // prepare; both cases return null, so callers test the result.
        MediaPlayer player = resId == 0 ? null : MediaPlayer.create(ZangiApplication.getContext(), resId);
        if (player != null) {
            // create returns a player that is already prepared, so start can follow at once.
            player.setLooping(looping);
            player.start();
        }
        return player;
    }

    private static void release(MediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    /**
     * Rings with the ringtone, or the in-call ringtone while a call is on.
     */
    @Override
    public synchronized void playRingtone() {
        // A ringtone that is already playing is kept, so repeated calls don't start a second one;
        // the choice between the two ringtones is made only when the ringing starts.
        if (ringtonePlayer == null) {
            ringtonePlayer = play(isInCallAudioMode() ? inCallRingtone : ringtone, true);
        }
    }

    @Override
    public synchronized void stopRingtone() {
        release(ringtonePlayer);
        // Nulling the field after release lets playRingtone build a fresh player and makes
        // isRinging false.
        ringtonePlayer = null;
    }

    @Override
    public synchronized void playBusyTone() {
        if (busyGenerator == null) {
            busyGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
        }
        // The busy tone plays for 3000 ms and then stops; the generator is kept for later busy
        // tones.
        busyGenerator.startTone(ToneGenerator.TONE_SUP_BUSY, 3000);
    }

    @Override
    public void playCallEndSound() {
        // This player is not kept in a field, so it releases itself when it finishes playing.
        MediaPlayer player = play(callEndSound, false);
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }

    @Override
    public synchronized void playHoldSound() {
        if (holdPlayer == null) {
            // Like the ringtone, a hold sound that is already playing is not started a second
            // time.
            holdPlayer = play(holdSound, true);
        }
    }

    @Override
    public synchronized void stopHoldSound() {
        release(holdPlayer);
        holdPlayer = null;
    }

    @Override
    public void stopAllSounds() {
        // Stops the ringtone, then the hold sound, then releases the loaded sound.
        stopRingtone();
        stopHoldSound();
        stop();
    }

    @Override
    public void prepareIncomingAudio() {
        // MODE_RINGTONE tells the system that an incoming call is being signalled before it is
        // answered.
        audio().setMode(AudioManager.MODE_RINGTONE);
    }

    @Override
    public void prepareOutgoingAudio() {
        setInCallAudioMode(true);
    }

    @Override
    public void releaseAudio() {
        stopAllSounds();
        // The sounds are stopped before the mode goes back to MODE_NORMAL.
        setInCallAudioMode(false);
    }

    /**
     * The ringback tone on the call's stream.
     */
    @Override
    public Tone getRingbackTone() {
        // Each call returns a new Tone, but every Tone shares the one ringbackGenerator, so stop
        // on any of them ends a tone started by another.
        return new Tone() {
            @Override
            public void start() {
                synchronized (SoundServiceImpl.this) {
                    if (ringbackGenerator == null) {
                        ringbackGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
                    }
                    // With no duration given, the ringback tone plays until stop is called.
                    ringbackGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
                }
            }

            @Override
            public void stop() {
                synchronized (SoundServiceImpl.this) {
                    if (ringbackGenerator != null) {
                        ringbackGenerator.stopTone();
                        // Released and nulled so that the next start builds a new generator.
                        ringbackGenerator.release();
                        ringbackGenerator = null;
                    }
                }
            }
        };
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
        // Does the same lookup as getProfile.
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
    public void uploadAvatar(Profile profile, String path, String number, String suffix) {
        profiles().uploadAvatar(profile, path, number, suffix);
    }
}
