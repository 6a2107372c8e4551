/*
 * A preference screen built from R.xml.preferences that keeps the summaries of the notification
 * toggle and the notification interval in line with their stored values. onCreate sets both
 * summaries once, and onSharedPreferenceChanged updates them while this activity is registered as
 * a listener. It also sends an analytics screen view and passes the time of the last user
 * interaction to the metrics on pause.
 */
package com.zaltedor.antivirus.security.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltedor.antivirus.security.android.metrics.MetricsUtility;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * These keys must match keys in R.xml.preferences; if findPreference returns null for one, the
	 * setSummary call on it throws.
	 */
	public static final String KEY_PREF_INSTALL_CHECK = "pref_installCheck";
	public static final String KEY_PREF_NOTIFS = "pref_notification";
	public static final String KEY_PREF_NOTIFS_INTERVAL = "pref_notificationInterval";
	/**
	 * Wall-clock time in milliseconds of the last touch or key event, 0 before any, handed to
	 * onPauseMetrics.
	 */
	long userInteractionTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		MetricsUtility.onCreateMetrics(this);

		configureAnalytics();

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		sharedPref
				.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {

					@Override
					public void onSharedPreferenceChanged(
							SharedPreferences prefs, String key) {
					}
				});

		Preference notificationsPref = findPreference(KEY_PREF_NOTIFS);

		// So we can dynamically change the summary row.
		boolean isNotificationEnabled = sharedPref.getBoolean(KEY_PREF_NOTIFS, true);
		// An unset toggle counts as enabled, because the default passed to getBoolean is true.
		if (isNotificationEnabled) {
			notificationsPref.setSummary(getString(R.string.pref_notif_summ_enabled));
		} else {
			notificationsPref.setSummary(getString(R.string.pref_notif_summ_disabled));
		}

		Preference notificationsIntervalPref = findPreference(KEY_PREF_NOTIFS_INTERVAL);
		// Shows the raw stored interval string, which is empty when no interval has been saved
		// yet.
		notificationsIntervalPref.setSummary(sharedPref.getString(KEY_PREF_NOTIFS_INTERVAL, ""));
	}

	@Override
	public void onUserInteraction() {
		// Stores the timestamp before the superclass handles the event, so pause metrics always
		// see the latest interaction.
		userInteractionTime = System.currentTimeMillis();
		super.onUserInteraction();
	}

	@Override
	public void onPause() {
		super.onPause();
		MetricsUtility.onPauseMetrics(this, userInteractionTime);
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this); 
	}

	@Override
	public void onResume() {
		super.onResume();
		// The resume metrics come first, then this activity is registered so edits on the screen
		// update the summaries.
		MetricsUtility.onResumeMetrics(this);
		// Register the shared preference listener when returning to this activity
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Changes to any key other than these two, including the install check, leave every
		// summary unchanged.
		if (key.equals(KEY_PREF_NOTIFS)) {
			Preference notificationsPref = findPreference(key);

			boolean isNotificationEnabled = sharedPreferences.getBoolean(key, true);
			if (isNotificationEnabled) {
				notificationsPref
						.setSummary(getString(R.string.pref_notif_summ_enabled));
			} else {
				notificationsPref
						.setSummary(getString(R.string.pref_notif_summ_disabled));
			}
		} else if (key.equals(KEY_PREF_NOTIFS_INTERVAL)) {
			Preference notificationsPref = findPreference(key);
			notificationsPref.setSummary(sharedPreferences.getString(key, ""));
		}
	}

	// Setting up the Google Analytics tracking
	private void configureAnalytics() {
		AppPrefs prefs = AppPrefs.getInstance(this);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		Tracker t = analytics.newTracker(getResources().getString(
				R.string.analytics_tracking_id));

		String path = "SettingsActivity screen";

		// Uses a separate screen name when getFirstActivityRun returns true for this class's
		// simple name.
		if (prefs.getFirstActivityRun(SettingsActivity.class.getSimpleName())) {
			path = "First Time SettingsActivity screen";
		}

		t.setScreenName(path);

		t.send(new HitBuilders.AppViewBuilder().build());
	}

}
