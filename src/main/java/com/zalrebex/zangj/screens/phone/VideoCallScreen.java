/*
 * Call screen for a video call. Static flags let other code see whether the screen is showing and
 * whether video is on. The engine's video state updates isVideoCallActive, and connection-quality
 * phrases replace the status line.
 */
package com.zalrebex.zangj.screens.phone;

import com.zalrebex.zangj.R;
import com.zalrebex.zangj.screens.phone.processors.VideoCallProcessor;

/**
 * A connected call with video on; the connection quality is shown as the engine reports it.
 */
public class VideoCallScreen extends CallScreen implements VideoCallProcessor {

    /**
     * isActive follows resume and pause. isVideoCallActive is set true on resume and then follows
     * processVideoCall, but onPause does not reset it.
     */
    public static boolean isActive = false;
    public static boolean isVideoCallActive = false;

    @Override
    protected int getStatusResource() {
        return R.string.video_call;
    }

    @Override
    protected void addButtons() {
        addEndButton(R.string.cancel);
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        isVideoCallActive = true;
        isVideoCall = true;
    }

    @Override
    public void onPause() {
        isActive = false;
        isVideoCall = false;
        super.onPause();
    }

    @Override
    public void processVideoCall(String state) {
        // The literal comes first, so a null state counts as false. For example, "TRUE" gives true
        // and "false" or "off" gives false.
        isVideoCallActive = "true".equalsIgnoreCase(state);
    }

    @Override
    public void processVideoCallConnection(String phrase) {
        // The phrase stays until updateTexts runs again, for example after a call event, and puts
        // back the video-call status.
        if (statusText != null) {
            statusText.setText(phrase);
        }
    }
}
