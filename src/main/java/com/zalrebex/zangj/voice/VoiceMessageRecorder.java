/*
 * Records voice messages to AAC .m4a files with MediaRecorder and plays them back through one
 * shared MediaPlayer, tracking recording and playback states separately. isRecording checks
 * permission and calls startRecording2, which begins recording plus a timer that samples amplitude
 * every 20 ms; startRecording stops and releases the recorder, and getAudioData condenses the
 * samples into 50 waveform levels. For playback, prepareRecording toggles, resumes, restarts or
 * seeks a file keyed by session id. A WaveTimer then moves a wave view or seek bar every 33 ms and
 * broadcasts VOICE_MSG_UPDATE, stopRecording pauses and resume continues, and both read the shared
 * paused, stopped and position fields. Invite and login-call broadcasts stop playback and
 * recording alike.
 */
package com.zalrebex.zangj.voice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.SeekBar;

import com.zalrebex.zangj.ZangiEngine;
import com.zalrebex.zangj.core.contacts.FileUtils;
import com.zalrebex.zangj.core.contacts.Logger;
import com.zalrebex.zangj.core.contacts.PermissionManager;
import com.zalrebex.zangj.core.contacts.SafeTimer;
import com.zalrebex.zangj.core.manager.impl.StoragePaths;
import com.zalrebex.zangj.screens.ScreenHolder;
import com.zalrebex.zangj.screens.widget.AudioWaveView.AudioWaveView;
import com.zalrebex.zangj.screens.widget.VisualizerView;
import com.zalrebex.zangj.smiley.TimeFormatter;
import com.zalrebex.zangj.ui.AudioRecorder;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class VoiceMessageRecorder implements AudioRecorder {

    private String TAG = VoiceMessageRecorder.class.getCanonicalName();

    private Context context;

    private MediaRecorder recorder;
    /**
     * Path of the newest recording, replaced at each start and returned by getOutputPath even
     * after that recording has stopped.
     */
    private String filePath = null;
    /**
     * Holds the session id given to prepareRecording, not a file path; getSessionId returns it.
     */
    private String playingPath = "";

    /**
     * Text set by WaveTimer: the current position while ticking and the full length on finish.
     * getFormat returns it.
     */
    private String durationText = "0:00";

    /**
     * Playback offset in milliseconds that resume seeks to; stopRecording and the progress variant
     * of prepareRecording set it.
     */
    private float position;
    private boolean paused;
    private boolean stopped;

    private PlaybackState recordingState = PlaybackState.READY;
    private PlaybackState playbackState = PlaybackState.STOPED_PLAY;

    private MediaPlayer player;
    private WaveTimer waveTimer;

    /**
     * Levels in 0..100 appended by the sampling timer's thread. It is replaced by a new list at
     * each recording start.
     */
    private List<Byte> amplitudes = new ArrayList<>();

    private SafeTimer amplitudeTimer;

    private final byte maxLevel;

    public enum PlaybackState {
        RECORDING,
        STOP_RECORDING,
        READY,
        IN_PLAY,
        PAUSED,
        STOPED_PLAY
    }

    public VoiceMessageRecorder(Context context) {
        maxLevel = 100;
        this.paused = false;
        stopped = false;
        position = 0.0f;
        this.context = context;
        // The receivers are registered on the context given here, so building a recorder is enough
        // to start listening.
        registerInviteReceivers();
    }

    private void registerInviteReceivers() {
        BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.info(TAG, "!!!!!Handle Invite");
                // One receiver serves both actions. It stops any active playback through release,
                // then stops and releases any recording through startRecording.
                idle = true;
                release();
                startRecording();
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.zalrebex.zangj.ACTION_INVITE_EVENT");
        context.registerReceiver(receiver, intentFilter);

        intentFilter = new IntentFilter("com.zalrebex.zangj.CALLING_PHONE_NUMBER_FOR_LOGIN");
        context.registerReceiver(receiver, intentFilter);
    }

    /**
     * False only while startRecording2 owns an active recorder; getMediaRecorder hides the
     * recorder when this is true.
     */
    private boolean idle = true;

    @Override
    public MediaRecorder getMediaRecorder() {
        return !idle ? recorder : null;
    }

    @Override
    public String getOutputPath() {
        return filePath;
    }

    private void startRecording2() {
        if (!FileUtils.isStorageAvailable()) {
            return;
        }

        // Marked busy before release so that any playing message stops before the microphone is
        // taken.
        idle = false;
        release();

        long time = System.currentTimeMillis();

        setRecordingState(PlaybackState.RECORDING);

        // The millisecond timestamp in the name keeps successive recordings from overwriting each
        // other.
        filePath = StoragePaths.VOICE_DIR + "voice_" + time + ".m4a";
        recorder = new MediaRecorder();
        // MediaRecorder needs the source set before the output format, and the encoder after the
        // format. The output file must be set before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setAudioSamplingRate(48000);
        recorder.setAudioChannels(1);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioEncodingBitRate(48000);
        recorder.setOutputFile(filePath);

        try {
            recorder.prepare();
            // Sampling starts before start(), but its first run is 50 ms later and it skips runs
            // while recorder is null.
            startAmplitudeSampling();
            recorder.start();
            notifyScreenState(context, PlaybackState.RECORDING);
            if (ScreenHolder.ChatNavigator.getActivity() != null) {
                // Pins the chat activity to its current orientation, landscape or portrait, while
                // recording.
                if (ScreenHolder.ChatNavigator.getActivity().getResources().getConfiguration().orientation == 2) {
                    ScreenHolder.ChatNavigator.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    ScreenHolder.ChatNavigator.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            // On any failure, startRecording stops sampling, releases the recorder and sets READY.
            // filePath still names the file that was not finished.
            startRecording();
        }
    }

    private void startAmplitudeSampling() {
        amplitudes = new ArrayList<>();
        // The timer is created only when none exists, so a second start keeps the running timer
        // and only swaps in a fresh list.
        if (amplitudeTimer == null) {
            amplitudeTimer = new SafeTimer("Typing timer");
            TimerTask typingTimerTask = new TimerTask() {
                public void run() {
                    if(recorder != null) {
                        // getMaxAmplitude gives the peak since the previous call, scaled so that
                        // VisualizerView's maximum level maps to about 100, then clamped into
                        // 0..100.
                        Byte level = (byte)(recorder.getMaxAmplitude() / (int)(VisualizerView.Companion.getMaxLevel() / 100f));
                        if(level > 100) {
                            level = 100;
                        }
                        if(level < 0) {
                            level = 0;
                        }
                        amplitudes.add(level);
                    }
                }
            };
            // The first sample comes after 50 ms and then one every 20 ms, about 50 levels per
            // second of recording.
            amplitudeTimer.schedule(typingTimerTask, 50L, 20L);
        }
    }

    private void stopAmplitudeSampling() {
        if(amplitudeTimer != null) {
            amplitudeTimer.cancel();
            amplitudeTimer.purge();
            // Cleared so that the next startAmplitudeSampling builds a new timer, since a
            // cancelled Timer cannot schedule again.
            amplitudeTimer = null;
        }
    }

    // Averages the sampled amplitudes down to 50 buckets, splitting a sample across bucket borders.
    @Override
    public byte[] getAudioData() {
        byte[] voiceData = new byte[50];

        // Samples per output bucket. With no samples it is 0, the loop does not run, and all 50
        // levels stay 0.
        double min_coef = amplitudes.size() / (double) 50;
        double step = min_coef;
        double sum = 0;
        int index = 0;
        double overflow = 0;
        boolean proceed = false;

        for(int i = 0; i < amplitudes.size(); i++) {
            // Starts the next bucket with the share of the previous boundary sample that was
            // carried over.
            if(proceed) {
                sum = overflow;
            }
            // A bucket closes once i + 1 reaches the running boundary step. term is how far that
            // boundary lies past i, the share of sample i that belongs to the closing bucket, and
            // overflow carries the rest into the next one.
            if((i + 1 - step) >= 0) {
                // Example: 75 samples give min_coef 1.5. At i = 1, term = 1.5 - 2 + 1 = 0.5, so
                // bucket 0 is (a0 + 0.5·a1) / 1.5, and bucket 1 starts from 0.5·a1 and adds all of
                // a2.
                double term = step - Math.ceil(step) + 1;
                sum += amplitudes.get(i) * term;
                overflow = amplitudes.get(i) * (1 - term);
                step += min_coef;
                proceed = true;
            } else {
                sum += (double)amplitudes.get(i);
                proceed = false;
            }

            if(proceed) {
                // Dividing by min_coef turns the weighted sum into an average. With fewer than 50
                // samples, each sample fills one bucket and the remaining buckets stay 0.
                voiceData[index] = (byte)(sum / min_coef);
                index++;
                sum = 0;
            }
        }
        return voiceData;
    }

    @Override
    synchronized public boolean isRecording() {
        // Recording starts only when the permission check for 1012 passes right away, and this
        // returns true once the recorder has started. Otherwise nothing is recorded, and no
        // callback starts it after a later grant.
        if (PermissionManager.requestPermissionWithFlag(ZangiEngine.getInstance().getCurrentActivity(), 1012, true, null)) {
            startRecording2();
            // False when startRecording2 returned early because storage was unavailable, or when
            // its failure path released the recorder.
            return recorder != null;
        }
        return false;
    }

    @Override
    synchronized public void startRecording() {
        // Despite its name, this stops recording. Cancelling sampling first keeps the timer from
        // reading a recorder that is being stopped.
        idle = true;
        if (recorder != null) {
            try {
                stopAmplitudeSampling();
                // MediaRecorder.stop throws when no valid audio was captured. STOP_RECORDING is
                // then skipped, but the recorder is still released below.
                recorder.stop();
                notifyScreenState(context, PlaybackState.STOP_RECORDING);
            } catch (Exception e) {
                Logger.debug(TAG, e.getMessage());
            }
            recorder.release();
            recorder = null;
        }
        setRecordingState(PlaybackState.READY);
    }

    @Override
    public boolean hasFile(String path) {
        File file = new File(path);

        // Deletes the file at path and returns whether the deletion succeeded.
        return file.delete();
    }

    @Override
    public int getFileDuration(String path) {
        // A temporary player reads the length in milliseconds and is released on both paths; any
        // failure gives 0.
        MediaPlayer mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            int duration = mediaPlayer.getDuration();
            mediaPlayer.release();

            return duration;
        } catch (Exception e) {
            Logger.info(TAG, e.getMessage());
            mediaPlayer.release();
            return 0;
        }
    }

    @Override
    public PlaybackState getCurrentInfo() {
        return recordingState;
    }

    @Override
    public PlaybackState getLastInfo() {
        return playbackState;
    }

    @Override
    public void prepareRecording(String path, String sessionId, final View view) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {

        // Calling again with the current session id while it plays pauses it, and while paused
        // resumes it. Any other call stops the current player before starting from the beginning.
        if (player != null && waveTimer != null) {
            if (getSessionId().equals(sessionId)) {
                if (isPlaying()) {
                    stopRecording();
                    sendPlayStateBroadcast(context, false);
                    return;
                } else if (isPaused()) {
                    resume(view);
                    return;
                }
                waveTimer.onFinish();
                waveTimer.cancel();
                player.stop();
                player.reset();
            } else {
                waveTimer.onFinish();
                waveTimer.cancel();
                player.stop();
                player.reset();
            }
        }
        position = 0.0f;
        durationText = "0:00";

        File audio = new File(path);

        // When the file is missing, the old player stays stopped and reset and nothing new plays.
        if (audio.exists()) {
            this.setPlayingPath(sessionId);
            if (player != null) {
                player.release();
            }
            player = new MediaPlayer();

            try {
                player.setDataSource(path);
            } catch (IOException e) {
                sendPlayStateBroadcast(context, false);
                Logger.info(TAG, e.getMessage());
                return;
            }
            player.setVolume(1.0f, 1.0f);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.prepare();
            player.seekTo((int) position);
            // Created after prepare because the countdown length is player.getDuration(), which
            // needs a prepared player.
            waveTimer = new WaveTimer(player, 33L, view);
            setPlaybackState(PlaybackState.IN_PLAY);
            player.start();
            waveTimer.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer arg0) {
                    // Finishes the wave timer when the audio ends, resetting the view and state
                    // even if the countdown has not run out.
                    waveTimer.onFinish();
                    waveTimer.cancel();
                }
            });
            paused = false;
            stopped = false;
        }
    }

    @Override
    public int getFileSize(String path) {
        // Returns 0 when a player exists and the argument differs from the stored session id, and
        // -1 otherwise.
        if (player != null && (playingPath == null || !playingPath.equals(path))) {
            return 0;
        }
        return -1;
    }

    @Override
    public void prepareRecording(String file, String sessionId, View view, int progress) {
        if (waveTimer != null && player != null) {
            if (getSessionId().equals(sessionId)) {
                if (isPaused()) {
                    // progress is a percentage. Example: a 8000 ms file at 25 gives position 2000.
                    // When paused, only the offset changes, and the next resume seeks to it.
                    this.position = player.getDuration() * progress / 100;
                } else {
                    // stopRecording saves the current position, so the new offset must be assigned
                    // after it and before resume.
                    this.stopRecording();
                    this.position = player.getDuration() * progress / 100;
                    this.resume(view);
                }
            } else {
                // A different message is loaded into the same player and left paused at the
                // requested offset, waiting for a later call to start it.
                try {
                    waveTimer.onFinish();
                    waveTimer.cancel();
                    player.stop();
                    player.reset();
                    player.setDataSource(file);
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.prepare();
                    stopped = false;
                    paused = true;
                    this.position = player.getDuration() * progress / 100;
                    setPlayingPath(sessionId);
                    setPlaybackState(VoiceMessageRecorder.PlaybackState.STOPED_PLAY);
                    sendPlayStateBroadcast(context, true);

                    if (!this.isPaused()) {
                        this.stopRecording();
                        this.resume(view);
                    }
                } catch (IOException e) {
                    // The player is released and both references cleared, so later calls take the
                    // paths for no active player.
                    ThrowableExtension.printStackTrace(e);
                    player.release();
                    player = null;
                    waveTimer = null;
                }
            }
        }
    }

    @Override
    synchronized public boolean isPaused() {
        // Reads player.isPlaying() directly, so player must be non-null; every caller checks it
        // first.
        return paused && !stopped && !player.isPlaying();
    }

    synchronized private boolean isPlaying() {
        return player != null && !paused && !stopped && player.isPlaying();
    }

    @Override
    synchronized public void stopRecording() {
        // Despite its name, this pauses playback, and only while the player is actively playing.
        if (player == null || !isPlaying() || waveTimer == null) {
            return;
        }
        paused = true;
        stopped = false;
        waveTimer.cancel();
        try {
            player.pause();
        } catch (IllegalStateException e) {
            Logger.warn(TAG, e.getMessage());
        }
        // Read even if pause threw, so the saved offset reflects where playback actually is.
        position = player.getCurrentPosition();
        setPlaybackState(PlaybackState.PAUSED);
    }

    synchronized private void resume(View view) {
        if (player == null || !isPaused() || waveTimer == null) {
            return;
        }
        try {
            player.seekTo((int) position);
            player.start();
        } catch (IllegalStateException e) {
            Logger.warn(TAG, e.getMessage());
        }
        // A new timer is bound to the given view. Its countdown length is again the full duration,
        // and the completion listener still ends it when the audio stops.
        waveTimer = new WaveTimer(player, 33L, view);
        waveTimer.start();
        setPlaybackState(PlaybackState.IN_PLAY);
        paused = false;
        stopped = false;
    }

    @Override
    public String getSessionId() {
        return playingPath;
    }

    @Override
    public String getFormat() {
        return durationText;
    }

    @Override
    public void release() {
        // Tears the player down only while it is playing; a paused player stays allocated. The
        // flags are reset on both paths, so isPaused reports false afterwards.
        if (player != null && isPlaying() && waveTimer != null) {
            waveTimer.onFinish();
            waveTimer.cancel();
            waveTimer = null;
            player.stop();
            player.reset();
            player.release();
            player = null;
            this.setPlaybackState(VoiceMessageRecorder.PlaybackState.STOPED_PLAY);
            sendPlayStateBroadcast(context, false);
        }
        paused = false;
        stopped = true;
        position = 0.0f;
    }

    public void setPlayingPath(String playingPath) {
        this.playingPath = playingPath;
    }

    private class WaveTimer extends CountDownTimer {

        private MediaPlayer player;
        private Boolean finished;
        private AudioWaveView waveView;
        private SeekBar SeekBar;

        /**
         * Total countdown is the file's duration; the second argument is the tick interval, 33 ms
         * at every call site.
         */
        WaveTimer(MediaPlayer player, long millisInFuture, View waveView) {
            super(player.getDuration(), millisInFuture);
            // Only an AudioWaveView or a SeekBar is driven; any other view receives no progress
            // updates.
            if (waveView instanceof AudioWaveView) {
                this.waveView = (AudioWaveView) waveView;
            } else if (waveView instanceof SeekBar) {
                this.SeekBar = (SeekBar) waveView;
            }
            this.player = player;
            this.finished = false;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            int duration = player.getDuration();
            int currentPosition = player.getCurrentPosition();
            if (waveView != null) {
                waveView.setProgress(computeProgress(duration, currentPosition));
            } else if (SeekBar != null) {
                SeekBar.setProgress(computeProgress(duration, currentPosition));
            }
            // Each tick also broadcasts a playing state, so listeners hear about playback on every
            // tick.
            durationText = TimeFormatter.formatDuration(player.getCurrentPosition());
            sendPlayStateBroadcast(context, true);
        }

        @Override
        public void onFinish() {
            // Also called directly before cancel() elsewhere, to reset the view, text and state at
            // once when playback is stopped or switched.
            durationText = TimeFormatter.formatDuration(player.getDuration());
            setPlaybackState(PlaybackState.STOPED_PLAY);
            sendPlayStateBroadcast(context, false);
            if (waveView != null) {
                waveView.setProgress(0.0f);
            } else if (SeekBar != null) {
                SeekBar.setProgress(0);
            }
            finished = false;
        }

        private int computeProgress(int duration, int currentPosition) {
            // Integer percentage, e.g. 1500 ms into a 6000 ms file gives 25.
            return currentPosition * 100 / duration;
        }
    }

    /**
     * Reports the play state two ways: a VOICE_MSG_UPDATE broadcast with a boolean extra, and a
     * direct call on the chat navigator.
     */
    private void sendPlayStateBroadcast(Context context, boolean value) {
        String action = "com.zalrebex.zangj.VOICE_MSG_UPDATE";
        Intent intent = new Intent(action);
        intent.putExtra("com.zalrebex.zangj.VOICE_MSG_PLAY_STATE", value);
        context.sendBroadcast(intent);
        ScreenHolder.ChatNavigator.notifyPlayStateChanged();
    }

    private void notifyScreenState(Context context, PlaybackState state) {
        ScreenHolder.ChatNavigator.onPlaybackStateChanged(state);
    }

    private void setRecordingState(PlaybackState state) {
        this.recordingState = state;
    }

    public void setPlaybackState(PlaybackState state) {
        this.playbackState = state;
    }
}
