package org.andengine.entity.scene.menu;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.scene.Scene;

/**
 * Stand-in for AndEngine's MenuScene: here a plain Scene shown as a child scene, its buttons being
 * its touch areas.
 */
public class MenuScene extends Scene {

	public MenuScene(final Camera pCamera) {
	}
}
