/*
 * Sends video frames to the native layer through ZangiWrapper.
 */
package com.zalrebex.zangj.core.wrapper;

public class VideoWrapper extends NativeObject {

    public final int sendVideo(byte[] data, long timestamp, int width, int height, int coderType) {
        // The long timestamp is narrowed to int, so it wraps past 2147483647; for example
        // 2147483648L arrives as -2147483648.
        return ZangiWrapper.sendVideo(data, (int) timestamp, width, height, coderType);
    }

    public void setFrame(VideoFrame videoFrame) {
    }
}
