package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's ad sizes: only the banner, 320x50.
 */
public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth, mHeight;

	private AdSize(final int pWidth, final int pHeight) {
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}
}
