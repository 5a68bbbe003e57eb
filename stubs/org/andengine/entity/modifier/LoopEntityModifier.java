package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/**
 * Stand-in for AndEngine's LoopEntityModifier: runs a modifier again and again, forever or a
 * given number of passes, carrying the time left after a pass on to the next.
 */
public class LoopEntityModifier extends EntityModifier {

	private final IEntityModifier mModifier;
	/** -1 for forever. */
	private final int mLoopCount;
	private int mLoop;

	public LoopEntityModifier(final IEntityModifier pModifier) {
		this(pModifier, -1);
	}

	public LoopEntityModifier(final IEntityModifier pModifier, final int pLoopCount) {
		super(pLoopCount == -1 ? Float.POSITIVE_INFINITY : pModifier.getDuration() * pLoopCount, null, null);
		mModifier = pModifier;
		mLoopCount = pLoopCount;
	}

	@Override
	protected float onManagedUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		float remaining = pSecondsElapsed;
		while (true) {
			final float used = mModifier.onUpdate(remaining, pEntity);
			remaining -= used;
			if (!mModifier.isFinished()) {
				break;
			}
			mLoop++;
			if (mLoop == mLoopCount) {
				mFinished = true;
				break;
			}
			mModifier.reset();
			// A pass that took no time is a zero-length one: only one such pass per update.
			if (used == 0) {
				break;
			}
		}
		return pSecondsElapsed - remaining;
	}

	@Override
	public void reset() {
		super.reset();
		mLoop = 0;
		mModifier.reset();
	}

	@Override
	public LoopEntityModifier deepCopy() {
		return new LoopEntityModifier(mModifier.deepCopy(), mLoopCount);
	}
}
