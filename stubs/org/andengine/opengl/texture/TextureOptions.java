package org.andengine.opengl.texture;

/**
 * Stand-in for AndEngine's TextureOptions: only names the filtering a texture atlas asks for.
 */
public class TextureOptions {

	public static final TextureOptions BILINEAR = new TextureOptions();
}
