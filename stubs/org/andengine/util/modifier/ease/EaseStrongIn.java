package org.andengine.util.modifier.ease;

/**
 * Stand-in for AndEngine's EaseStrongIn: a quintic ease-in, slow at first and fast at the end.
 */
public class EaseStrongIn implements IEaseFunction {

	private static final EaseStrongIn INSTANCE = new EaseStrongIn();

	public static EaseStrongIn getInstance() {
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		final float percentage = pSecondsElapsed / pDuration;
		return percentage * percentage * percentage * percentage * percentage;
	}
}
