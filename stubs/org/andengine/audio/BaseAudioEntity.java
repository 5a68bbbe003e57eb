package org.andengine.audio;

/**
 * Stand-in for AndEngine's BaseAudioEntity: keeps whether a sound or music is playing. No sound
 * is made.
 */
public abstract class BaseAudioEntity {

	private boolean mPlaying;

	public void play() {
		mPlaying = true;
	}

	public void pause() {
		mPlaying = false;
	}

	public void stop() {
		mPlaying = false;
	}

	public boolean isPlaying() {
		return mPlaying;
	}
}
