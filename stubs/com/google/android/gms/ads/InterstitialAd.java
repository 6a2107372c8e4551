// Stand-in for the Google Mobile Ads InterstitialAd: no ad service is rebuilt here; no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
	}

	/** Does nothing: there is no ad service. */
	public void loadAd(AdRequest request) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Always false: no ad is ever loaded. */
	public boolean isLoaded() {
		return false;
	}

	/** Does nothing since nothing is loaded. */
	public void show() {
	}
}
