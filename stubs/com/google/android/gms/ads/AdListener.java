// Stand-in for the Google Mobile Ads AdListener: no ad service is rebuilt here; these are never called.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdLeftApplication() {
	}
}
