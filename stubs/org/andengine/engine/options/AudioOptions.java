package org.andengine.engine.options;

/**
 * Stand-in for AndEngine's AudioOptions: the game asks for sound and music, which are always
 * there here.
 */
public class AudioOptions {

	public AudioOptions setNeedsSound(final boolean pNeedsSound) {
		return this;
	}

	public AudioOptions setNeedsMusic(final boolean pNeedsMusic) {
		return this;
	}
}
