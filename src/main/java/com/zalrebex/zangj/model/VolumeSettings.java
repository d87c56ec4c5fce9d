/*
 * Mutable volume level as a float plus a muted flag; setVolume stores any float without clamping.
 */
package com.zalrebex.zangj.model;

public class VolumeSettings {

	float volume;
	boolean muted;

	public float getVolume() {
		return volume;
	}

	public void setVolume(float volume) {
		this.volume = volume;
	}

	public boolean isMuted() {
		return muted;
	}

	public void setMuted(boolean muted) {
		this.muted = muted;
	}

}
