package com.zalrebex.zangj.smiley;

/**
 * Sending invitation texts; a screen that sends them hears the outcome through SmsSendListener.
 */
public class SmsSender {

    public interface SmsSendListener {
        void onSmsSendEvent(boolean resent);
    }
}
