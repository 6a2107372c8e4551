package com.zaltedor.antivirus.security.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltedor.antivirus.security.android.metrics.MetricsUtility;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

public class SplashScreenActivity extends FragmentActivity {

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		TextView tv_tittletop = (TextView) findViewById(R.id.tv_app_title_top);
		TextView tv_tittlebottom = (TextView) findViewById(R.id.tv_app_title_bottom);
		TextView tv_descriptionbottom = (TextView) findViewById(R.id.tv_splash_description);
		Typeface rockwellBoldFont = Typeface.createFromAsset(getAssets(), "fonts/rockwell_bold.ttf");
		tv_tittletop.setTypeface(rockwellBoldFont, Typeface.BOLD);
		tv_tittlebottom.setTypeface(rockwellBoldFont, Typeface.NORMAL);

		Typeface RWRegularFont = Typeface.createFromAsset(getAssets(), "fonts/rockwell_regular.ttf");
		tv_descriptionbottom.setTypeface(RWRegularFont, Typeface.NORMAL);

		// As the first activity launched on startup, set up the metrics here.
		MetricsUtility.createMetrics(this);

		configureAnalytics();

		goNext();

	}

	// Setting up the Google Analytics tracking
	private void configureAnalytics() {
		AppPrefs prefs = AppPrefs.getInstance(this);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		Tracker t = analytics.newTracker(getResources().getString(R.string.analytics_tracking_id));

		String path = "SplashScreenActivity screen";

		if (prefs.getFirstActivityRun(SplashScreenActivity.class.getSimpleName()))
			path = "First Time SplashScreenActivity screen";

		t.setScreenName(path);

		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onPause() {
		super.onPause();

		// Logs 'app deactivate' App Event.
		AppEventsLogger.deactivateApp(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Logs 'install' and 'app activate' App Events.
		AppEventsLogger.activateApp(this);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash before the delay ends cancels the start of the main screen.
		handler.removeCallbacksAndMessages(null);
	}

	private void goNext() {
		// The Handler is bound to the main thread's looper because it is created in onCreate.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				MetricsUtility.setActivityJump(true, SplashScreenActivity.this);
				Intent launch = new Intent(SplashScreenActivity.this, MainActivity.class);
				// After a 3000 ms delay MainActivity is opened and the splash is finished, so Back
				// does not return to it.
				launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launch);
				overridePendingTransition(R.anim.slide_in_left, R.anim.push_left_out);
				finish();

			}
		}, 3000);

	}

}
