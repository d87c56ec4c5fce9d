package com.zalrebex.zangj.core.media.player;

/**
 * The call's audio player, as MediaControl hands it out.
 */
public class AudioPlayer {
}
