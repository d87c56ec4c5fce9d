/*
 * Keeps the call's local audio state in flags guarded by the instance lock and drives the system
 * AudioManager and the engine's active AVSession. startCall switches the audio mode to
 * in-communication and marks the call started. hold and pause each make isConnected false until
 * they are reversed, and stopCall, releaseCall and resetCall undo the call in growing steps.
 * Ringing, in-call state and call info are read from the active session on each query, and mute
 * and speaker are read from and set on the AudioManager directly.
 */
package com.zalrebex.zangj.core.transfer.impl;

import android.media.AudioManager;

import com.zalrebex.zangj.ZangiApplication;
import com.zalrebex.zangj.core.manager.impl.CallInfo;
import com.zalrebex.zangj.core.media.player.AudioPlayer;
import com.zalrebex.zangj.core.media.player.MediaCodec;
import com.zalrebex.zangj.core.media.player.VideoPlayer;
import com.zalrebex.zangj.core.signal.AVSession;
import com.zalrebex.zangj.core.signal.CallConstants;
import com.zalrebex.zangj.core.transfer.MediaControl;

/**
 * The call's media: whether a call is up or ringing (the engine's call sessions), the device's
 * speaker and microphone, and the state of the call's audio (held, paused, recording, volume).
 */
public class MediaControlImpl implements MediaControl {
    /**
     * Created eagerly with the class, so getInstance never returns null.
     */
    private static final MediaControlImpl INSTANCE = new MediaControlImpl();

    /**
     * The three players are built once with the singleton and returned as they are by the getters;
     * nothing in this class starts or releases them.
     */
    private final AudioPlayer audioPlayer = new AudioPlayer();
    private final VideoPlayer videoPlayer = new VideoPlayer();
    private final MediaCodec mediaCodec = new MediaCodec();
    /**
     * started, held and paused together decide isConnected, and every method that reads or writes
     * them is synchronized.
     */
    private boolean started;
    private boolean held;
    private boolean paused;
    /**
     * Becomes true only while started is true, and stopCall clears it.
     */
    private boolean recording;
    /**
     * state, duration and position are only stored by their setters and set back to zero by
     * resetCall; flushAudio resets position alone.
     */
    private int state;
    private int volume;
    private int duration;
    private int position;

    public static MediaControlImpl getInstance() {
        return INSTANCE;
    }

    private AudioManager audio() {
        return ZangiApplication.getAudioManager();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isRetained() {
        // Each isRetained query first resets the whole call: mode back to normal, speaker off,
        // microphone unmuted and the counters zeroed.
        resetCall();
        return true;
    }

    @Override
    public synchronized boolean isConnected() {
        // After startCall then holdCall, started is true and held is true, so the result is false;
        // unholdCall makes it true again, while stopCall makes it false whatever held and paused
        // are.
        return started && !held && !paused;
    }

    @Override
    public boolean isMuted() {
        return audio().isMicrophoneMute();
    }

    @Override
    public boolean isRinging() {
        return isCallRinging();
    }

    @Override
    public boolean isInCall() {
        return AVSession.hasActiveCall();
    }

    /**
     * The active session waits for an answer, on this side or the other.
     */
    @Override
    public boolean isCallRinging() {
        AVSession session = AVSession.getActiveSession();
        return session != null && (session.getState() == CallConstants.CallState.INCOMING
                || session.getState() == CallConstants.CallState.RINGING);
    }

    @Override
    public synchronized boolean isRecording() {
        return recording;
    }

    @Override
    public boolean isSpeakerOn() {
        return audio().isSpeakerphoneOn();
    }

    @Override
    public void setMuteEnabled(boolean isEnabled) {
        audio().setMicrophoneMute(isEnabled);
    }

    @Override
    public synchronized void setVolume(int volume) {
        this.volume = volume;
        // Flag 0 changes the voice-call stream's volume without showing the system volume UI or
        // playing a sound.
        audio().setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
    }

    @Override
    public synchronized void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public synchronized void setPosition(int position) {
        this.position = position;
    }

    @Override
    public synchronized void setState(int state) {
        this.state = state;
    }

    /**
     * The call's audio takes the device's audio for a call.
     */
    @Override
    public synchronized void startCall() {
        // held and paused are cleared here, so a call started after an earlier hold or pause
        // reports connected at once.
        started = true;
        held = false;
        paused = false;
        audio().setMode(AudioManager.MODE_IN_COMMUNICATION);
    }

    @Override
    public synchronized void stopCall() {
        started = false;
        // recording is cleared together with started, so the rule that recording needs a started
        // call still holds after the call ends.
        recording = false;
        audio().setMode(AudioManager.MODE_NORMAL);
    }

    @Override
    public synchronized void pauseCall() {
        paused = true;
    }

    @Override
    public synchronized void resumeCall() {
        paused = false;
    }

    @Override
    public void releaseCall() {
        // stopCall restores MODE_NORMAL first; the speaker and mute are then reset so that the
        // next call begins with the speaker off and the microphone open.
        stopCall();
        disableSpeaker();
        setMuteEnabled(false);
    }

    /**
     * The active call is held with the engine, which confirms with LOCAL_HOLD_OK.
     */
    @Override
    public synchronized void holdCall() {
        // held is set even with no active session, so isConnected turns false whether or not the
        // engine was told.
        held = true;
        AVSession session = AVSession.getActiveSession();
        if (session != null) {
            session.hold();
        }
    }

    /**
     * The active call is resumed with the engine, which confirms with LOCAL_RESUME_OK.
     */
    @Override
    public synchronized void unholdCall() {
        held = false;
        AVSession session = AVSession.getActiveSession();
        if (session != null) {
            session.resume();
        }
    }

    @Override
    public synchronized void startRecording() {
        // Copying started means that a request made before startCall or after stopCall leaves
        // recording false.
        recording = started;
    }

    @Override
    public synchronized void stopRecording() {
        recording = false;
    }

    @Override
    public synchronized void resetCall() {
        // releaseCall already clears started and recording and resets the audio; the remaining
        // lines bring held, paused and the counters back to their starting values.
        releaseCall();
        held = false;
        paused = false;
        state = 0;
        duration = 0;
        position = 0;
    }

    /**
     * Audio already played is dropped: the position goes back to the start.
     */
    @Override
    public synchronized void flushAudio() {
        position = 0;
    }

    @Override
    public void enableSpeaker() {
        audio().setSpeakerphoneOn(true);
    }

    @Override
    public void disableSpeaker() {
        audio().setSpeakerphoneOn(false);
    }

    @Override
    public void turnSpeakerOff() {
        disableSpeaker();
    }

    @Override
    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    @Override
    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    @Override
    public MediaCodec getMediaCodec() {
        return mediaCodec;
    }

    /**
     * The active session's call, or null with no call.
     */
    @Override
    public CallInfo getCallInfo() {
        // The session is read on each call, so the result follows whichever session is active at
        // that moment.
        AVSession session = AVSession.getActiveSession();
        return session == null ? null : session.getCallInfo();
    }
}
