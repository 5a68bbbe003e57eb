package org.andengine.audio.music;

/**
 * Stand-in for AndEngine's MusicManager: passed to {@link MusicFactory}; holds nothing here.
 */
public class MusicManager {
}
