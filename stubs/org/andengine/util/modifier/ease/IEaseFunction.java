package org.andengine.util.modifier.ease;

/**
 * Stand-in for AndEngine's IEaseFunction: maps the time passed to a percentage of a modifier's
 * change, 0 at the start and 1 at the end.
 */
public interface IEaseFunction {

	float getPercentage(float pSecondsElapsed, float pDuration);
}
