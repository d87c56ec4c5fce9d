/*
 * Listener that handles one RtmpEvent and returns an int to its caller.
 */
package com.zalrebex.zangj.core.wrapper;

import com.zalrebex.zangj.core.RtmpEvent;

public interface RtmpEventListener {
    int onRtmpEvent(RtmpEvent event);
}
