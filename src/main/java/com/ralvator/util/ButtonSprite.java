/*
 * Animated sprite that runs a subclass's action when pressed.
 */
package com.ralvator.util;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * A button whose press (ACTION_DOWN) calls buttonAction().
 */
public abstract class ButtonSprite extends AnimatedSprite {

	public ButtonSprite(float x, float y, TiledTextureRegion region, VertexBufferObjectManager vbom) {
		super(x, y, region, vbom);
	}

	public abstract void buttonAction();

	@Override
	public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
		// Only the press fires the action; returning true for every event lets no touch pass
		// through the button.
		if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN) {
			buttonAction();
		}
		return true;
	}
}
