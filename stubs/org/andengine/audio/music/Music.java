package org.andengine.audio.music;

import org.andengine.audio.BaseAudioEntity;

/**
 * Stand-in for AndEngine's Music: a background tune, silent here, so looping changes nothing.
 */
public class Music extends BaseAudioEntity {

	public void setLooping(final boolean pLooping) {
	}
}
