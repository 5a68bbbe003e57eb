package org.andengine.engine.options;

/**
 * Stand-in for AndEngine's AudioOptions: whether the game asks for sound and music.
 */
public class AudioOptions {

	private boolean mNeedsSound, mNeedsMusic;

	public AudioOptions setNeedsSound(final boolean pNeedsSound) {
		this.mNeedsSound = pNeedsSound;
		return this;
	}

	public AudioOptions setNeedsMusic(final boolean pNeedsMusic) {
		this.mNeedsMusic = pNeedsMusic;
		return this;
	}
}
