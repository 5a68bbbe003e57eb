package org.andengine.opengl.texture;

/**
 * Stand-in for AndEngine's TextureManager: passed to texture atlases; holds nothing here, as
 * nothing is drawn.
 */
public class TextureManager {
}
