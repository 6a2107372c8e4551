/*
 * Shows the results of a scan handed over in the launching Intent: a list of flagged apps and a
 * total cache size in bytes. onCreate keeps only apps that are still installed, attaches their
 * icons, then builds the list, the cache panel and the vulnerability banner. The status string
 * stored in AppPrefs picks the background, and an observer on the list adapter sets it to
 * STATUS_OK once the list is empty. Cache cleaning goes through the shared AppsScanManager, which
 * reports back through onCleanStarted and onCleanCompleted, while isCleaning blocks repeated taps
 * during a clean.
 */
package com.zaltedor.antivirus.security.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltedor.antivirus.security.android.adapter.AppsListItem;
import com.zaltedor.antivirus.security.android.adapter.AppsUninstallListAdapter;
import com.zaltedor.antivirus.security.android.helper.AppsScanManager;
import com.zaltedor.antivirus.security.android.helper.ProgressWheel;
import com.zaltedor.antivirus.security.android.metrics.MetricsUtility;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;
import com.zaltedor.antivirus.security.android.utils.Utils;
import com.zaltedor.antivirus.security.android.utils.Vulnerability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScanResultsActivity extends Activity implements AppsScanManager.OnActionListener {

	/**
	 * Cache size in bytes read from the Intent; it is shown in MB and passed unchanged to
	 * cleanCache.
	 */
	private long totalCache;
	private AppPrefs preferences;
	private ProgressWheel pWheel;
	private TextView tvNoThreats, tvTotalcache;
	private ListView mListView;
	private AppsUninstallListAdapter mAppsUninstallListAdapter = null;
	private LinearLayout mainLayout, llScanResultsVulns, llDeleteCache;
	private AppsScanManager cacheManager;
	private ImageView ivDeleteCache, ivInfoVulns;
	/**
	 * Set in onCleanStarted and cleared in onCleanCompleted, so taps on the delete panel are
	 * ignored while a clean is running.
	 */
	private boolean isCleaning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MetricsUtility.onCreateMetrics(this);

		setContentView(R.layout.activity_sresults);

		preferences = AppPrefs.getInstance(this);

		// Apps whose package is no longer installed are dropped: getApplicationIcon throws
		// NameNotFoundException for them, and only apps that yield an icon reach blackAppsList. A
		// missing extra makes appsList null and the loop throws.
		ArrayList<AppsListItem> appsList = getIntent()
				.getParcelableArrayListExtra(ScanActivity.EXTRA_BLACK_APPS_LIST);

		// A missing extra defaults to 0, which the cache panel shows as "0 MB".
		totalCache = getIntent().getLongExtra(
				ScanActivity.EXTRA_APPS_CACHE, 0);

		ArrayList<AppsListItem> blackAppsList = new ArrayList<AppsListItem>();

		for (int i = 0; i < appsList.size(); i++) {
			AppsListItem app = appsList.get(i);
			try {
				Drawable icon = getPackageManager().getApplicationIcon(
						app.getPackageName());
				app.setApplicationIcon(icon);
				blackAppsList.add(app);

			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		initBannerAds();

		configureAnalytics();
		// initLayout must run before checkIfNoVulnerabilities because it assigns
		// llScanResultsVulns, which that method uses.
		initLayout(blackAppsList);
		checkIfNoVulnerabilities();
		
		createBackButton();

	}


	@Override
	protected void onResume() {

		// Runs again on every resume, so vulnerabilities marked fixed on another screen hide the
		// banner when the user comes back.
		checkIfNoVulnerabilities();

		super.onResume();
	}

	// Setting up the Google Analytics tracking
	private void configureAnalytics() {
		AppPrefs prefs = AppPrefs.getInstance(this);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		Tracker t = analytics.newTracker(getResources().getString(
				R.string.analytics_tracking_id));

		String path = "ScanResultActivity screen";

		// Uses a separate screen name when getFirstActivityRun returns true for this class's
		// simple name.
		if (prefs.getFirstActivityRun(ScanResultsActivity.class.getSimpleName()))
			path = "First Time ScanResultActivity screen";

		t.setScreenName(path);

		t.send(new HitBuilders.AppViewBuilder().build());
	}

	private void initLayout(ArrayList<AppsListItem> blackApps) {

		mainLayout = (LinearLayout) findViewById(R.id.vulnerabilities_layout);
		// mainLayout has to be assigned on the line above, since changeStatusLayout sets its
		// background.
		changeStatusLayout();

		mListView = (ListView) findViewById(R.id.blackappsList);
		tvNoThreats = (TextView) findViewById(R.id.tv_nothreats);

		tvTotalcache = (TextView) findViewById(R.id.tv_totalcache);
		ivDeleteCache = (ImageView) findViewById(R.id.iv_deletecache);
		ivInfoVulns = (ImageView) findViewById(R.id.iv_vulnsinfo);
		llScanResultsVulns = (LinearLayout) findViewById(R.id.ll_scanresultsvulns);
		llScanResultsVulns.setVisibility(View.GONE);

		initCacheManager();

		llDeleteCache = (LinearLayout) findViewById(R.id.ll_deletecache);
		llDeleteCache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isCleaning) {
					// Cleans using the byte count from the Intent, not a fresh measurement; the
					// result arrives through the OnActionListener callbacks.
					cacheManager.cleanCache(totalCache);
				}

			}
		});

		llScanResultsVulns.setVisibility(View.GONE);

		// 1048576 is 1024 × 1024 bytes; the integer division truncates, so 5,000,000 bytes shows
		// as "4 MB".
		int cacheUsedInMb = (int) (totalCache / 1048576);
		tvTotalcache.setText(Integer.toString(cacheUsedInMb) + " MB");

		llScanResultsVulns.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
	            MetricsUtility.setActivityJump(true,
	                    ScanResultsActivity.this);
	            Intent nextScreen = new Intent(ScanResultsActivity.this,
	                    VulnerabilitiesActivity.class);
	            startActivity(nextScreen);
			}

		});

		// With no flagged apps the adapter is never created and no observer is registered, so the
		// status set by the observer cannot change on this screen.
		if (blackApps.size() == 0) {
			mListView.setVisibility(View.GONE);
			tvNoThreats.setVisibility(View.VISIBLE);
		} else {
			tvNoThreats.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAppsUninstallListAdapter = new AppsUninstallListAdapter(this);
			mAppsUninstallListAdapter
					.registerDataSetObserver(new DataSetObserver() {
						@Override
						public void onChanged() {
							super.onChanged();					

							changeStatusLayout();
							// When the last app leaves the list, the status is stored as STATUS_OK
							// and the background is redrawn to the normal one.
							if (mAppsUninstallListAdapter.getCount() == 0) {
								preferences.setStatus("STATUS_OK");
								changeStatusLayout();
							}
						}
					});
			mListView.setAdapter(mAppsUninstallListAdapter);
			fillSuspiciousAppsList(blackApps);
			changeStatusLayout();
		}

		// Assigned last, so the clean callbacks that use pWheel rely on initLayout having run.
		pWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

	}

	private void initBannerAds() {

		final AdView adView = (AdView) findViewById(R.id.scanresults_adView);
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
				.addTestDevice("BF1AAC523B45F7616AE099865B369F85").build();
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {

			@Override
			public void onAdLeftApplication() {
				MetricsUtility
						.onLeftAplicationBannerAd(ScanResultsActivity.this);
			}
		});

	}

	private void initCacheManager() {
		// Registers this activity as the listener of the shared manager instance, so clean results
		// come back to onCleanStarted and onCleanCompleted.
		cacheManager = AppsScanManager.getInstance(getPackageManager(),
				ScanResultsActivity.this);
		cacheManager.setOnActionListener(this);
	}

	private void fillSuspiciousAppsList(ArrayList<AppsListItem> apps) {
		Collections.sort(apps, new AppNameComparator());
		mAppsUninstallListAdapter.setItems(apps);
	}

	/**
	 * Orders apps by package name, ignoring case, not by their display label.
	 */
	private class AppNameComparator implements Comparator<AppsListItem> {
		@Override
		public int compare(AppsListItem lhs, AppsListItem rhs) {
			return lhs.getPackageName().compareToIgnoreCase(rhs.getPackageName());
		}
	}

	/**
	 * Chooses the background from the stored status: STATUS_OK gives the normal one,
	 * STATUS_WARNING the warning one, and any other value the error one.
	 */
	private void changeStatusLayout() {
		String st = preferences.getStatus();
		mainLayout.setBackgroundColor(Color.TRANSPARENT);
		Resources res = getResources();

		if (st.equals("STATUS_OK")) {
			mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_normal));
		} else if (st.equals("STATUS_WARNING")) {
			mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_warning));
		} else {
			mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_error));
		}
	}

	/**
	 * This screen ignores the scan callbacks and only reacts to the cleaning callbacks.
	 */
	@Override
	public void onScanStarted(int appsCount) {
		// Empty
	}

	@Override
	public void onScanProgressUpdated(int current, int max,
			String currentPckName, long cacheCount, int detectedThreats) {
		// Empty
	}

	@Override
	public void onScanCompleted(ArrayList<AppsListItem> suspicious,
			long cacheSize, int detectedThreats) {
		// Empty

	}

	/**
	 * Swaps the delete panel for the spinning progress wheel.
	 */
	@Override
	public void onCleanStarted() {
		isCleaning = true;
		llDeleteCache.setVisibility(View.GONE);
		pWheel.setVisibility(View.VISIBLE);
		pWheel.spin();
	}

	@Override
	public void onCleanCompleted(long cacheSize) {
		pWheel.setVisibility(View.GONE);
		llDeleteCache.setVisibility(View.VISIBLE);
		ivDeleteCache.setVisibility(View.GONE);
		tvTotalcache.setTextSize(16);
		tvTotalcache.setText(getResources().getString(R.string.cache_is_cleaned));
		pWheel.stopSpinning();
		isCleaning = false;
	}

	/**
	 * Loads the vulnerabilities for the device SDK level and counts how many AppPrefs marks as
	 * fixed by title. The banner is shown while any remain unfixed, for example 2 fixed out of 3
	 * shows it and returns false. An empty list gives 0 == 0, which hides the banner and returns
	 * true.
	 */
	private boolean checkIfNoVulnerabilities() {
		int deviceSdkVersion = Build.VERSION.SDK_INT;

		List<Vulnerability> vulnerabilities = Utils.loadVulnerabilitiesFromInternalStorage(
				ScanResultsActivity.this, "vulnerabilities.xml",
				deviceSdkVersion);

		boolean isFixed = false;
		int count = 0;
		int vulnerabilitiesCount = vulnerabilities.size();
		int countFixed = 0;
		for (int i = 0; i < vulnerabilitiesCount; i++) {
			Vulnerability vuln = vulnerabilities.get(i);
			count++;
			isFixed = AppPrefs.isVulnerabilityFixed(
					ScanResultsActivity.this, vuln.getTitle());

			if (isFixed) {
				countFixed++;
			}
		}

		if (count != countFixed) {
			llScanResultsVulns.setVisibility(View.VISIBLE);
			return false;
		}

		else {
			llScanResultsVulns.setVisibility(View.GONE);
			return true;
		}

	}

	private void createBackButton() {
		mainLayout = (LinearLayout) findViewById(R.id.vulnerabilities_layout);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setShadowLayer(5, 0, 0, Color.parseColor("#A8A8A8"));
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Records the screen change in the metrics before going back.
				MetricsUtility.setActivityJump(true, ScanResultsActivity.this);
				onBackPressed();

			}
		});

	}

}
