package com.melravan.fruitcrush.util;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * A bar that shows progress / total of its full width, never more than full.
 */
public class ProgressBar extends Sprite {

	private final float fullWidth;
	private int totalMax;

	public ProgressBar(float x, float y, TextureRegion region, VertexBufferObjectManager vbom) {
		super(x, y, region, vbom);
		fullWidth = getWidth();
	}

	public void setTotalMax(int totalMax) {
		this.totalMax = totalMax;
	}

	public void setProgress(int progress) {
		setWidth(fullWidth * Math.min(progress, totalMax) / totalMax);
	}
}
