package com.melravan.fruitcrush.util;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * The coin counter's coin, which spins once each time a coin lands.
 */
public class CoinSprite extends MultiSprite {

	public CoinSprite(float x, float y, float width, float height, TiledTextureRegion region, VertexBufferObjectManager vbom) {
		super(x, y, width, height, region, vbom);
	}

	public void animate() {
		effectAnimated(20);
	}
}
