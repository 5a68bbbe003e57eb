package org.andengine.util.math;

import java.util.Random;

/**
 * Stand-in for AndEngine's MathUtils: random whole numbers and the distance between points.
 */
public class MathUtils {

	private static final Random RANDOM = new Random();

	/** Returns a number from pMin to pMax, both included. */
	public static int random(final int pMin, final int pMax) {
		return pMin + RANDOM.nextInt(pMax - pMin + 1);
	}

	public static float distance(final float pX1, final float pY1, final float pX2, final float pY2) {
		return (float) Math.hypot(pX2 - pX1, pY2 - pY1);
	}
}
