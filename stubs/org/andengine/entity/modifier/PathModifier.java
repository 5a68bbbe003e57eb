package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.math.MathUtils;
import org.andengine.util.modifier.ease.EaseLinear;

/**
 * Stand-in for AndEngine's PathModifier: moves the entity along a line through points at a
 * constant speed, so each segment takes a share of the time matching its length.
 */
public class PathModifier extends EntityModifier {

	private final Path mPath;
	private final float[] mSegmentLengths;
	private float mLength;

	public PathModifier(final float pDuration, final Path pPath) {
		this(pDuration, pPath, null);
	}

	public PathModifier(final float pDuration, final Path pPath, final IEntityModifierListener pListener) {
		super(pDuration, pListener, EaseLinear.getInstance());
		mPath = pPath;
		mSegmentLengths = new float[pPath.mPointCount - 1];
		for (int i = 0; i < mSegmentLengths.length; i++) {
			mSegmentLengths[i] = MathUtils.distance(pPath.mXs[i], pPath.mYs[i], pPath.mXs[i + 1], pPath.mYs[i + 1]);
			mLength += mSegmentLengths[i];
		}
	}

	@Override
	protected void onSetValue(final IEntity pEntity, final float pPercentage) {
		float distance = mLength * pPercentage;
		for (int i = 0; i < mSegmentLengths.length; i++) {
			if (distance < mSegmentLengths[i]) {
				final float share = distance / mSegmentLengths[i];
				pEntity.setPosition(interpolate(mPath.mXs[i], mPath.mXs[i + 1], share), interpolate(mPath.mYs[i], mPath.mYs[i + 1], share));
				return;
			}
			distance -= mSegmentLengths[i];
		}
		// The end of the path, or a path whose points are all the same.
		pEntity.setPosition(mPath.mXs[mPath.mPointCount - 1], mPath.mYs[mPath.mPointCount - 1]);
	}

	@Override
	public PathModifier deepCopy() {
		return new PathModifier(mDuration, mPath, mListener);
	}

	/**
	 * The points to pass through, added in order with {@link #to}.
	 */
	public static class Path {

		private final float[] mXs;
		private final float[] mYs;
		private int mPointCount;

		public Path(final int pCapacity) {
			mXs = new float[pCapacity];
			mYs = new float[pCapacity];
		}

		public Path to(final float pX, final float pY) {
			mXs[mPointCount] = pX;
			mYs[mPointCount] = pY;
			mPointCount++;
			return this;
		}
	}
}
