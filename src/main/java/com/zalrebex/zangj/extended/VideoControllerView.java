/*
 * A bar of a play/pause button and a seek bar that sits at the bottom of a video container and
 * drives a PlayerControl. setMediaPlayer and setAnchorView wire it up. show syncs the button and
 * seek bar with the player and then posts a hide after SHOW_TIME. Taps and finished drags call
 * show again, which restarts the timer.
 */
package com.zalrebex.zangj.extended;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Play/pause and position controls laid over a playing video; show() keeps them up for a few
 * seconds.
 */
public class VideoControllerView extends LinearLayout {

    /**
     * Milliseconds the controls stay visible after the last show.
     */
    private static final int SHOW_TIME = 3000;

    /** What the controller drives: the video page's player. */
    public interface PlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        int getAudioSessionId();

        void toggleFullScreen();
    }

    private PlayerControl player;
    private final ImageButton pauseButton;
    private final SeekBar progress;

    /**
     * Posted by show and removed again on the next show, so only the latest one takes effect.
     */
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public VideoControllerView(Activity activity) {
        super(activity);
        setGravity(Gravity.CENTER_VERTICAL);
        // Black with alpha 0x99, so the video shows through.
        setBackgroundColor(0x99000000);
        pauseButton = new ImageButton(activity);
        pauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until setMediaPlayer has been called.
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // The icon is updated after the player changes state; show then restarts the hide
                // timer.
                updatePausePlay();
                show();
            }
        });
        addView(pauseButton);
        progress = new SeekBar(activity);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only drags by the user seek. The setProgress in show would otherwise seek the
                // player to where it already is.
                if (fromUser && player != null) {
                    player.seekTo(position);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                show();
            }
        });
        // Zero width with weight 1 lets the seek bar fill the space beside the button.
        addView(progress, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        setVisibility(View.GONE);
    }

    public void setMediaPlayer(PlayerControl player) {
        this.player = player;
    }

    /** Places the controls at the bottom of the given video container. */
    public void setAnchorView(FrameLayout anchor) {
        // Already in this container, so nothing needs to move.
        if (getParent() == anchor) {
            return;
        }
        // A view can have only one parent, so it is taken out of the old container before addView.
        if (getParent() != null) {
            ((FrameLayout) getParent()).removeView(this);
        }
        anchor.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void show() {
        if (player != null) {
            updatePausePlay();
            // The max is set to the duration so seek bar positions use the same units that seekTo
            // receives.
            progress.setMax(player.getDuration());
            progress.setProgress(player.getCurrentPosition());
        }
        setVisibility(View.VISIBLE);
        // Clearing the pending hide means repeated shows keep the bar up for SHOW_TIME after the
        // last one.
        removeCallbacks(hide);
        postDelayed(hide, SHOW_TIME);
    }

    public void updatePausePlay() {
        // Shows the pause icon while playing, and the play icon when paused or when no player is
        // set.
        pauseButton.setImageResource(player != null && player.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
