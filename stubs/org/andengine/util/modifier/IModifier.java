package org.andengine.util.modifier;

/**
 * Stand-in for AndEngine's IModifier: something that changes an item over a duration, updated
 * with the seconds passed and telling a listener when it starts and finishes.
 */
public interface IModifier<T> {

	IModifier<T> deepCopy();

	boolean isFinished();

	float getDuration();

	/** Advances by up to pSecondsElapsed and returns the seconds it consumed. */
	float onUpdate(float pSecondsElapsed, T pItem);

	void reset();

	boolean isAutoUnregisterWhenFinished();

	void setAutoUnregisterWhenFinished(boolean pAutoUnregisterWhenFinished);

	interface IModifierListener<T> {

		void onModifierStarted(IModifier<T> pModifier, T pItem);

		void onModifierFinished(IModifier<T> pModifier, T pItem);
	}
}
