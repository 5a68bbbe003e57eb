package org.andengine.opengl.texture.region;

/**
 * Stand-in for AndEngine's TiledTextureRegion: an image cut into a grid of equal tiles (the
 * frames of an animation or a button's states); its width and height are one tile's.
 */
public class TiledTextureRegion extends TextureRegion {

	private final int mTileColumns;
	private final int mTileRows;

	public TiledTextureRegion(final float pTileWidth, final float pTileHeight, final int pTileColumns, final int pTileRows) {
		super(pTileWidth, pTileHeight);
		mTileColumns = pTileColumns;
		mTileRows = pTileRows;
	}

	public int getTileCount() {
		return mTileColumns * mTileRows;
	}

	@Override
	public TiledTextureRegion deepCopy() {
		return new TiledTextureRegion(getWidth(), getHeight(), mTileColumns, mTileRows);
	}
}
