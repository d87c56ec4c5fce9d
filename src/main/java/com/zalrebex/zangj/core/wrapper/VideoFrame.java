/*
 * Video frame type with no state of its own, passed to VideoWrapper.setFrame.
 */
package com.zalrebex.zangj.core.wrapper;

public class VideoFrame {

    public VideoFrame() {
    }
}
