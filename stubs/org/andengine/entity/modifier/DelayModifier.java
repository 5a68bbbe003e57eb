package org.andengine.entity.modifier;

import org.andengine.util.modifier.ease.EaseLinear;

/**
 * Stand-in for AndEngine's DelayModifier: only lets its duration pass.
 */
public class DelayModifier extends EntityModifier {

	public DelayModifier(final float pDuration) {
		super(pDuration, null, EaseLinear.getInstance());
	}

	@Override
	public DelayModifier deepCopy() {
		return new DelayModifier(mDuration);
	}
}
