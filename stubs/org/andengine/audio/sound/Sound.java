package org.andengine.audio.sound;

import org.andengine.audio.BaseAudioEntity;

/**
 * Stand-in for AndEngine's Sound: a short sound effect, silent here.
 */
public class Sound extends BaseAudioEntity {
}
