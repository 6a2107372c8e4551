// Stand-in for the Facebook SDK entry point: the sign-in service is not rebuilt here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private FacebookSdk() {
	}

	/** Does nothing. */
	public static void sdkInitialize(Context context) {
	}
}
