package com.zalrebex.zangj.core.media;

/** The media of a call session. */
public enum MediaType {
    None,
    Audio,
    Video,
    AudioVideo;

    public static boolean isAudioOrVideo(MediaType type) {
        return type == Audio || type == Video || type == AudioVideo;
    }
}
