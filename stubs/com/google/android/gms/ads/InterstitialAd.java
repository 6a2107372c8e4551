// Stand-in for the Google Mobile Ads InterstitialAd: no ad service is rebuilt here; no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	public InterstitialAd(Context context) {
	}

	/** Does nothing: there is no ad service to ask. */
	public void setAdUnitId(String id) {
	}

	/** Does nothing: there is no ad service. */
	public void loadAd(AdRequest request) {
	}

	/** Keeps no listener: with no ad, none of its events happen. */
	public void setAdListener(AdListener listener) {
	}

	/** Always false: no ad is ever loaded. */
	public boolean isLoaded() {
		return false;
	}

	/** Does nothing since nothing is loaded. */
	public void show() {
	}
}
