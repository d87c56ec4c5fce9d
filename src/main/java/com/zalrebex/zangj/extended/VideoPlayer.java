package com.zalrebex.zangj.extended;

import android.media.MediaPlayer;

/**
 * The player of a video page in the media pager: the platform's MediaPlayer.
 */
public class VideoPlayer extends MediaPlayer {
}
