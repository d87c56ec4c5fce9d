package com.zalrebex.zangj.screens.phone.processors;

/**
 * Takes the video state ("true"/"false") and the connection quality phrase of a call.
 */
public interface VideoCallProcessor {

    void processVideoCall(String state);

    void processVideoCallConnection(String phrase);
}
