package org.andengine.opengl.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.input.touch.TouchEvent;

/**
 * Stand-in for AndEngine's RenderSurfaceView: a plain View that draws nothing. The camera fills it
 * (FillResolutionPolicy), so a touch at (x, y) on the view reaches the engine's scene at
 * (x * camera width / view width, y * camera height / view height).
 */
public class RenderSurfaceView extends View {

	private Engine mEngine;

	public RenderSurfaceView(final Context pContext) {
		super(pContext);
	}

	public RenderSurfaceView(final Context pContext, final AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public void setRenderer(final Engine pEngine) {
		this.mEngine = pEngine;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent pMotionEvent) {
		if (this.mEngine == null || this.getWidth() == 0 || this.getHeight() == 0) {
			return false;
		}
		final Camera camera = this.mEngine.getCamera();
		final float x = camera.getXMin() + pMotionEvent.getX() * camera.getWidth() / this.getWidth();
		final float y = camera.getYMin() + pMotionEvent.getY() * camera.getHeight() / this.getHeight();
		this.mEngine.onTouch(new TouchEvent(x, y, pMotionEvent.getActionMasked()));
		return true;
	}
}
