package org.andengine.audio.sound;

/**
 * Stand-in for AndEngine's SoundManager: passed to {@link SoundFactory}; holds nothing here.
 */
public class SoundManager {
}
