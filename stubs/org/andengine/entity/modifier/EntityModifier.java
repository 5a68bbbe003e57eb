package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.ease.IEaseFunction;

/**
 * Stand-in for AndEngine's EntityModifier base class: keeps the time passed, the started and
 * finished state and the listener, and sets the entity's value at the eased share of the
 * duration. The sequence, parallel and loop modifiers replace {@link #onManagedUpdate}.
 */
public abstract class EntityModifier implements IEntityModifier {

	protected final float mDuration;
	protected final IEntityModifierListener mListener;
	/** Null for the modifiers that run other modifiers. */
	protected final IEaseFunction mEaseFunction;
	protected boolean mFinished;
	private float mSecondsElapsed;
	private boolean mStarted;
	private boolean mAutoUnregisterWhenFinished = true;

	protected EntityModifier(final float pDuration, final IEntityModifierListener pListener, final IEaseFunction pEaseFunction) {
		mDuration = pDuration;
		mListener = pListener;
		mEaseFunction = pEaseFunction;
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		if (mFinished) {
			return 0;
		}
		if (!mStarted) {
			mStarted = true;
			if (mListener != null) {
				mListener.onModifierStarted(this, pEntity);
			}
		}
		final float used = onManagedUpdate(pSecondsElapsed, pEntity);
		if (mFinished && mListener != null) {
			mListener.onModifierFinished(this, pEntity);
		}
		return used;
	}

	/** Advances by up to pSecondsElapsed, sets mFinished once done and returns the seconds used. */
	protected float onManagedUpdate(final float pSecondsElapsed, final IEntity pEntity) {
		final float remaining = mDuration - mSecondsElapsed;
		final float used = Math.min(pSecondsElapsed, remaining);
		// Lands exactly on the duration, which adding the rest of it in floats might miss.
		mSecondsElapsed = pSecondsElapsed >= remaining ? mDuration : mSecondsElapsed + used;
		onSetValue(pEntity, mDuration == 0 ? 1 : mEaseFunction.getPercentage(mSecondsElapsed, mDuration));
		mFinished = mSecondsElapsed >= mDuration;
		return used;
	}

	/** Sets the entity's value at pPercentage of the change; a delay sets nothing. */
	protected void onSetValue(final IEntity pEntity, final float pPercentage) {
	}

	/** Returns pFrom at 0 and exactly pTo at 1. */
	protected static float interpolate(final float pFrom, final float pTo, final float pPercentage) {
		return pFrom * (1 - pPercentage) + pTo * pPercentage;
	}

	protected static IEntityModifier[] deepCopy(final IEntityModifier[] pModifiers) {
		final IEntityModifier[] copies = new IEntityModifier[pModifiers.length];
		for (int i = 0; i < pModifiers.length; i++) {
			copies[i] = pModifiers[i].deepCopy();
		}
		return copies;
	}

	@Override
	public boolean isFinished() {
		return mFinished;
	}

	@Override
	public float getDuration() {
		return mDuration;
	}

	@Override
	public void reset() {
		mSecondsElapsed = 0;
		mStarted = false;
		mFinished = false;
	}

	@Override
	public boolean isAutoUnregisterWhenFinished() {
		return mAutoUnregisterWhenFinished;
	}

	@Override
	public void setAutoUnregisterWhenFinished(final boolean pAutoUnregisterWhenFinished) {
		mAutoUnregisterWhenFinished = pAutoUnregisterWhenFinished;
	}
}
