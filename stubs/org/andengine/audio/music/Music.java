package org.andengine.audio.music;

import org.andengine.audio.BaseAudioEntity;

/**
 * Stand-in for AndEngine's Music: a background tune, silent here, that keeps whether it loops.
 */
public class Music extends BaseAudioEntity {

	private boolean mLooping;

	public void setLooping(final boolean pLooping) {
		mLooping = pLooping;
	}
}
