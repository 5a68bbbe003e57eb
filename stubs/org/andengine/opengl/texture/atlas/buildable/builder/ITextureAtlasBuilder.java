package org.andengine.opengl.texture.atlas.buildable.builder;

/**
 * Stand-in for AndEngine's ITextureAtlasBuilder: the way a buildable texture atlas packs its
 * images. Nothing is packed here.
 */
public interface ITextureAtlasBuilder<S, T> {

	/** Thrown when the images do not fit in the atlas. */
	class TextureAtlasBuilderException extends Exception {
	}
}
