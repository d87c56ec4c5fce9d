/*
 * Lists the RTMP media kinds, each carrying a fixed string label set by its constructor.
 */
package com.zalrebex.zangj.core.wrapper;

public enum RtmpMediaType {
    rtmp_media_none(""),
    rtmp_media_audio("audio"),
    rtmp_media_video("video"),
    rtmp_media_audiovideo("audiovideo");

    private final String value;

    RtmpMediaType(String t) {
        this.value = t;
    }
}
