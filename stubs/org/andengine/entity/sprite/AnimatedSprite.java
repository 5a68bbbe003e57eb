package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Stand-in for AndEngine's AnimatedSprite: a sprite showing one tile of a tiled region at a time,
 * which can step through frames on the engine's clock.
 */
public class AnimatedSprite extends Sprite {

	/** Loop count that repeats an animation until it is stopped. */
	public static final int LOOP_CONTINUOUS = -1;

	private int mCurrentTileIndex;
	private boolean mAnimationRunning;
	private long[] mFrameDurations;
	private int[] mFrames;
	private int mFrameIndex;
	private int mRemainingLoopCount;
	private float mFrameSeconds;
	private IAnimationListener mAnimationListener;

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion,
			final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public AnimatedSprite(final float pX, final float pY, final float pWidth, final float pHeight,
			final TiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public int getCurrentTileIndex() {
		return this.mCurrentTileIndex;
	}

	public void setCurrentTileIndex(final int pCurrentTileIndex) {
		this.mCurrentTileIndex = pCurrentTileIndex;
	}

	public int getTileCount() {
		return ((TiledTextureRegion) this.mTextureRegion).getTileCount();
	}

	/**
	 * Shows pFrames[i] for pFrameDurations[i] ms each. pLoopCount 0 plays them once, n plays them
	 * n more times, LOOP_CONTINUOUS until stopped; the last frame stays when it ends.
	 */
	public void animate(final long[] pFrameDurations, final int[] pFrames, final int pLoopCount,
			final IAnimationListener pAnimationListener) {
		this.mFrameDurations = pFrameDurations;
		this.mFrames = pFrames;
		this.mRemainingLoopCount = pLoopCount;
		this.mAnimationListener = pAnimationListener;
		this.mFrameIndex = 0;
		this.mFrameSeconds = 0;
		this.mAnimationRunning = true;
		this.mCurrentTileIndex = pFrames[0];
		if (pAnimationListener != null) {
			pAnimationListener.onAnimationStarted(this, pLoopCount);
		}
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if (!this.mAnimationRunning) {
			return;
		}
		this.mFrameSeconds += pSecondsElapsed;
		final IAnimationListener listener = this.mAnimationListener;
		while (this.mAnimationRunning && this.mFrameSeconds >= this.mFrameDurations[this.mFrameIndex] / 1000f) {
			this.mFrameSeconds -= this.mFrameDurations[this.mFrameIndex] / 1000f;
			final int oldFrameIndex = this.mFrameIndex;
			if (++this.mFrameIndex == this.mFrames.length) {
				if (this.mRemainingLoopCount == 0) {
					this.mFrameIndex = oldFrameIndex;
					this.mAnimationRunning = false;
					if (listener != null) {
						listener.onAnimationFinished(this);
					}
					return;
				}
				if (this.mRemainingLoopCount != LOOP_CONTINUOUS) {
					this.mRemainingLoopCount--;
				}
				this.mFrameIndex = 0;
				if (listener != null) {
					listener.onAnimationLoopFinished(this, this.mRemainingLoopCount, 0);
				}
			}
			this.mCurrentTileIndex = this.mFrames[this.mFrameIndex];
			if (listener != null) {
				listener.onAnimationFrameChanged(this, oldFrameIndex, this.mFrameIndex);
			}
		}
	}

	/**
	 * Told when an animation starts, changes frame, ends a pass and ends.
	 */
	public interface IAnimationListener {

		void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount);

		void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex);

		void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount);

		void onAnimationFinished(AnimatedSprite pAnimatedSprite);
	}
}
