/*
 * Thin audio wrapper over ZangiWrapper: each method passes its arguments to the matching static
 * call and returns that call's int unchanged.
 */
package com.zalrebex.zangj.core.wrapper;

public class AudioWrapper extends NativeObject {
    // Overridden so that finalization does not call release().
    @Override
    protected void finalize() {
    }

    public AudioWrapper() {
    }

    public final void sendAudio(byte[] data, int timestamp) {
        // This wrapper adds no buffering of its own before the native call.
        ZangiWrapper.sendAudio(data, timestamp);
    }

    public int getAudioRate() {
        return ZangiWrapper.getAudioRate();
    }

    public int initAudio(int flag, int rate) {
        return ZangiWrapper.initAudioProcess(flag, rate);
    }

    public int destroyAudio() {
        return ZangiWrapper.destroyAudioProcess();
    }
}
