/*
 * Sprite for a one-shot frame effect, sized from its region or given explicitly.
 */
package com.melravan.fruitcrush.util;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * An effect that plays its region's frames once.
 */
public class MultiSprite extends AnimatedSprite {

	public MultiSprite(float x, float y, TiledTextureRegion region, VertexBufferObjectManager vbom) {
		super(x, y, region, vbom);
	}

	public MultiSprite(float x, float y, float width, float height, TiledTextureRegion region, VertexBufferObjectManager vbom) {
		super(x, y, width, height, region, vbom);
	}

	/**
	 * Plays every frame once, frameTime ms each.
	 */
	public void effectAnimated(long frameTime) {
		// Builds frames 0 to tileCount - 1, each shown frameTime ms; a loop count of 0 plays them
		// once, so 10 tiles at 20 ms last 200 ms.
		long[] durations = new long[getTileCount()];
		int[] frames = new int[durations.length];
		for (int i = 0; i < frames.length; i++) {
			durations[i] = frameTime;
			frames[i] = i;
		}
		animate(durations, frames, 0, null);
	}
}
