package com.melravan.fruitcrush.util;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * A pooled effect sprite (beam, bubble, multiplier marker); inUse tells the pool it is taken.
 */
public class SingleSprite extends Sprite {

	private boolean inUse;

	public SingleSprite(float x, float y, TextureRegion region, VertexBufferObjectManager vbom) {
		super(x, y, region, vbom);
	}

	public boolean isInUse() {
		return inUse;
	}

	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}
}
