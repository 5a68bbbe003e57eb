package org.andengine.engine.camera;

/**
 * Stand-in for AndEngine's Camera: the part of the scene the surface shows, from (x, y) with a
 * width and height in scene units.
 */
public class Camera {

	private final float mXMin, mYMin, mWidth, mHeight;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		this.mXMin = pX;
		this.mYMin = pY;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	public float getXMin() {
		return this.mXMin;
	}

	public float getYMin() {
		return this.mYMin;
	}

	public float getWidth() {
		return this.mWidth;
	}

	public float getHeight() {
		return this.mHeight;
	}

	/**
	 * Nothing is drawn here, so there is no depth to clip.
	 */
	public void setZClippingPlanes(final float pNearZClippingPlane, final float pFarZClippingPlane) {
	}
}
