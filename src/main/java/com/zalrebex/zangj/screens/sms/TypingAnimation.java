package com.zalrebex.zangj.screens.sms;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * The typing indicator of the chat toolbar: it pulses while typing events arrive. A START that is
 * not renewed within TYPING_TIMEOUT_MS ends by itself and tells the delegate, as the peer sends no
 * event when it stops typing; an explicit STOP ends it without a callback.
 */
public class TypingAnimation extends ImageView {
    private static final long TYPING_TIMEOUT_MS = 6000;

    public enum TypingEvent {
        START, STOP
    }

    public interface TypingAnimationDelegate {
        void startAnimatingTyping();

        void stopAnimatingTyping();

        void pauseAnimatingTyping();
    }

    private TypingAnimationDelegate delegate;
    private boolean animating;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            stopAnimation();
            if (delegate != null) {
                delegate.stopAnimatingTyping();
            }
        }
    };

    public TypingAnimation(Context context) {
        super(context);
    }

    public void setDelegate(TypingAnimationDelegate delegate) {
        this.delegate = delegate;
    }

    public void typingEvent(TypingEvent event) {
        removeCallbacks(timeout);
        if (event == TypingEvent.START) {
            if (!animating) {
                animating = true;
                AlphaAnimation pulse = new AlphaAnimation(1f, 0.3f);
                pulse.setDuration(500);
                pulse.setRepeatMode(Animation.REVERSE);
                pulse.setRepeatCount(Animation.INFINITE);
                startAnimation(pulse);
                if (delegate != null) {
                    delegate.startAnimatingTyping();
                }
            }
            postDelayed(timeout, TYPING_TIMEOUT_MS);
        } else {
            stopAnimation();
        }
    }

    private void stopAnimation() {
        animating = false;
        clearAnimation();
    }
}
