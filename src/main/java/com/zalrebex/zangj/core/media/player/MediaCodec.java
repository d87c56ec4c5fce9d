package com.zalrebex.zangj.core.media.player;

/**
 * The call's media codec, as MediaControl hands it out (not android.media.MediaCodec).
 */
public class MediaCodec {
}
