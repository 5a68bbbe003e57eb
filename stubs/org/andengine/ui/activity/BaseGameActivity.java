package org.andengine.ui.activity;

import android.app.Activity;
import android.os.Bundle;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.ui.IGameInterface;

/**
 * Stand-in for AndEngine's BaseGameActivity. onCreate builds the Engine from
 * onCreateEngineOptions() and sets the content; the first onResume creates the game
 * (onCreateResources, onCreateScene, onPopulateScene, each moving on through its callback) and sets
 * its scene; every onResume then calls onResumeGame(), which starts the engine, and onPause calls
 * onPauseGame(), which stops it.
 */
public abstract class BaseGameActivity extends Activity implements IGameInterface {

	protected Engine mEngine;
	protected RenderSurfaceView mRenderSurfaceView;
	private boolean mGameCreated;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		this.mEngine = new Engine(this.onCreateEngineOptions());
		this.onSetContentView();
	}

	/**
	 * Sets the content, with mRenderSurfaceView showing mEngine.
	 */
	protected abstract void onSetContentView();

	@Override
	protected void onResume() {
		super.onResume();
		if (!this.mGameCreated) {
			this.mGameCreated = true;
			try {
				// Creates the game on the first onResume, unlike AndEngine, which creates it once
				// the GL surface has been created.
				this.onCreateGame();
			} catch (final Exception e) {
				throw new RuntimeException(e);
			}
		}
		this.onResumeGame();
	}

	private void onCreateGame() throws Exception {
		this.onCreateResources(new OnCreateResourcesCallback() {

			@Override
			public void onCreateResourcesFinished() {
				try {
					BaseGameActivity.this.onCreateScene(new OnCreateSceneCallback() {

						@Override
						public void onCreateSceneFinished(final Scene pScene) {
							BaseGameActivity.this.mEngine.setScene(pScene);
							try {
								BaseGameActivity.this.onPopulateScene(pScene, new OnPopulateSceneCallback() {

									// Does nothing here, whereas AndEngine's callback goes on to
									// onGameCreated().
									@Override
									public void onPopulateSceneFinished() {
									}
								});
							} catch (final Exception e) {
								throw new RuntimeException(e);
							}
						}
					});
				} catch (final Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (this.mGameCreated) {
			this.onPauseGame();
		}
	}

	@Override
	protected void onDestroy() {
		// Only stops the engine, unlike AndEngine, whose onDestroy also destroys the engine and
		// the game's resources.
		this.mEngine.stop();
		super.onDestroy();
	}

	@Override
	public void onResumeGame() {
		this.mEngine.start();
	}

	@Override
	public void onPauseGame() {
		this.mEngine.stop();
	}

	public Engine getEngine() {
		return this.mEngine;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mEngine.getVertexBufferObjectManager();
	}

	public SoundManager getSoundManager() {
		return this.mEngine.getSoundManager();
	}

	public MusicManager getMusicManager() {
		return this.mEngine.getMusicManager();
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		this.mEngine.runOnUpdateThread(pRunnable);
	}
}
