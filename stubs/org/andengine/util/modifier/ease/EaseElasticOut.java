package org.andengine.util.modifier.ease;

/**
 * Stand-in for AndEngine's EaseElasticOut: shoots past the end and springs back in shrinking
 * swings, 0 at the start and exactly 1 at the end.
 */
public class EaseElasticOut implements IEaseFunction {

	private static final EaseElasticOut INSTANCE = new EaseElasticOut();

	/** Length of one swing, as a share of the duration. */
	private static final double PERIOD = 0.3;

	public static EaseElasticOut getInstance() {
		return INSTANCE;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		final float percentage = pSecondsElapsed / pDuration;
		if (percentage == 0 || percentage == 1) {
			return percentage;
		}
		// The quarter-period shift makes the curve start at 0.
		return (float) (1 + Math.pow(2, -10 * percentage) * Math.sin((percentage - PERIOD / 4) * 2 * Math.PI / PERIOD));
	}
}
