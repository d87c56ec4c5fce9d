package com.zalrebex.zangj.core.media.player;

/**
 * The call's video player, as MediaControl hands it out.
 */
public class VideoPlayer {
}
