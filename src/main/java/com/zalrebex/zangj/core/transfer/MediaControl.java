/*
 * Declares the calls a media service module must offer for one voice or video call. It has state
 * queries (connection, mute, ringing, recording, speaker), lifecycle commands (start, stop, hold,
 * resume, release, reset), volume, position and speaker controls, and accessors for the audio and
 * video players, the codec and the call's CallInfo. It declares contracts only and holds no state.
 */
package com.zalrebex.zangj.core.transfer;

import com.zalrebex.zangj.core.manager.impl.CallInfo;
import com.zalrebex.zangj.core.media.player.AudioPlayer;
import com.zalrebex.zangj.core.media.player.MediaCodec;
import com.zalrebex.zangj.core.media.player.VideoPlayer;

public interface MediaControl extends ServiceModule {
	public boolean isConnected();
	public boolean isEnabled();
	public boolean isMuted();
	public boolean isRinging();
	public boolean isInCall();
	public boolean isCallRinging();
	public boolean isRecording();
	public boolean isSpeakerOn();
	public void setMuteEnabled(boolean isEnabled);
	public void setVolume(int volume);
	public void setDuration(int duration);
	public void setPosition(int position);
	public void setState(int state);
	public void startCall();
	public void stopCall();
	public void pauseCall();
	public void resumeCall();
	public void releaseCall();
	public void holdCall();
	public void unholdCall();
	public void startRecording();
	public void stopRecording();
	public void resetCall();
	public void flushAudio();
	public void enableSpeaker();
	public void disableSpeaker();
	public void turnSpeakerOff();
	
	public AudioPlayer getAudioPlayer();
	public VideoPlayer getVideoPlayer();
	
	public com.zalrebex.zangj.core.media.player.MediaCodec getMediaCodec();
	
	public CallInfo getCallInfo();
}
