package com.zaltedor.antivirus.security.android;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltedor.antivirus.security.android.metrics.MetricsUtility;

/**
 * 
 * Privacy Policy for the user
 * The content is displayed by loading a HTML page through webview
 *
 */

public class PrivacyPolicy extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MetricsUtility.onCreateMetrics(this);
		setContentView(R.layout.activity_privacy);
		// The screen view is sent as soon as the activity is created, before the page has loaded.
		configureAnalytics();
		WebView webView = (WebView) findViewById(R.id.webview);
		// The policy page is loaded from the network, so the screen needs connectivity to show
		// content.
		webView.loadUrl("https://apps.example/privacy/");
	}

	/**
	 *  Configure Google Analytics
	 *  Analytics Tracker is build by passing the tracking id defined in the resources of the project.
	 *  Set screen name is called to set the user's view.
	 * 
	 */
	private void configureAnalytics() {
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		Tracker t = analytics.newTracker(getString(R.string.analytics_tracking_id));
		t.setScreenName("Privacy Policy screen");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
