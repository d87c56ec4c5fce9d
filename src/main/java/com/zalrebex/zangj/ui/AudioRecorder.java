/*
 * Contract for a voice recorder. It declares preparing a file by name, format and view, starting
 * and stopping a recording, and reading back the file's duration, size, path and raw bytes. It
 * also covers playback state, the session id and release.
 */
package com.zalrebex.zangj.ui;

import android.media.MediaRecorder;
import android.view.View;

import com.zalrebex.zangj.voice.VoiceMessageRecorder;

import java.io.IOException;

public interface AudioRecorder {

    MediaRecorder getMediaRecorder();

    /**
     * Declares IOException, unlike the overload that also takes a duration.
     */
    void prepareRecording(String fileName, String format, View receiver) throws IOException;

    boolean hasFile(String fileName);

    int getFileDuration(String fileName);

    String getOutputPath();

    int getFileSize(String fileName);

    boolean isRecording();

    byte[] getAudioData();

    void startRecording();

    void stopRecording();

    VoiceMessageRecorder.PlaybackState getCurrentInfo();

    VoiceMessageRecorder.PlaybackState getLastInfo();

    boolean isPaused();

    String getSessionId();

    String getFormat();

    void prepareRecording(String fileName, String format, View receiver, int duration);

    void release();

}
