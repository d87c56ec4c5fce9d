package com.zalrebex.zangj.core;

/**
 * An engine event handed to RtmpEventListener.onRtmpEvent.
 */
public class RtmpEvent {
}
