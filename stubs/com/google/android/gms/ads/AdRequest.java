// Stand-in for the Google Mobile Ads AdRequest: no ad service is rebuilt here; a request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

	/** Builds an empty request. */
	public static class Builder {
		public Builder addTestDevice(String id) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
