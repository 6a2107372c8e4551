// Stand-in for the Facebook AppEventsLogger: no events are sent anywhere.
package com.facebook.appevents;

import android.content.Context;

public final class AppEventsLogger {
	private AppEventsLogger() {
	}

	/** Does nothing. */
	public static void activateApp(Context context) {
	}

	/** Does nothing. */
	public static void deactivateApp(Context context) {
	}
}
