package org.andengine.ui.activity;

/**
 * Stand-in for AndEngine's LayoutGameActivity: the content is the activity's own layout, holding
 * the RenderSurfaceView that the engine's scene is shown on.
 */
public abstract class LayoutGameActivity extends BaseGameActivity {

	protected abstract int getLayoutID();

	protected abstract int getRenderSurfaceViewID();

	@Override
	protected void onSetContentView() {
		this.setContentView(this.getLayoutID());
		this.mRenderSurfaceView = this.findViewById(this.getRenderSurfaceViewID());
		this.mRenderSurfaceView.setRenderer(this.mEngine);
	}
}
