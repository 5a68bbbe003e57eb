/*
 * Camera subclass that passes its bounds to Camera and adds nothing.
 */
package com.ralvator.util;

import org.andengine.engine.camera.Camera;

/**
 * The game's camera.
 */
public class ShakeCamera extends Camera {

	public ShakeCamera(float x, float y, float width, float height) {
		super(x, y, width, height);
	}
}
