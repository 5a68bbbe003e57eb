package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view: a plain View that shows nothing and asks no server;
 * it only keeps what it was given.
 */
public class AdView extends View {

	private String mAdUnitId;
	private AdSize mAdSize;
	private AdRequest mAdRequest;
	private boolean mPaused;

	public AdView(final Context pContext) {
		super(pContext);
	}

	public void setAdUnitId(final String pAdUnitId) {
		this.mAdUnitId = pAdUnitId;
	}

	public void setAdSize(final AdSize pAdSize) {
		this.mAdSize = pAdSize;
	}

	public void loadAd(final AdRequest pAdRequest) {
		this.mAdRequest = pAdRequest;
	}

	public void pause() {
		this.mPaused = true;
	}

	public void resume() {
		this.mPaused = false;
	}

	public void destroy() {
		this.mAdRequest = null;
	}
}
