/*
 * Runs ScanActivity over packages added to Robolectric's package manager, with a blacklist written
 * to internal storage. It then checks the counters, the cache total, the saved scan time and
 * status, and the results screen. install() registers each package, and scan() runs one full scan
 * and returns the intent for the results screen. Both tests open that results screen from the
 * returned intent.
 */
package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.zaltedor.antivirus.security.android.adapter.AppsListItem;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ScanActivityTest extends AppSandbox {

	/**
	 * Only com.example.malware is blacklisted.
	 */
	static final String BLACKLIST = "<resources><string-array name=\"blacklist_apps\">"
			+ "<item>com.example.malware</item></string-array></resources>";
	/**
	 * 1048576 bytes.
	 */
	static final long MB = 1024 * 1024;

	/** Installs a package, or takes the installed one, with its sizes as a device reports them. */
	static void install(String packageName, long cacheSize) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = "/data/app/" + packageName + ".apk";
		info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
		// For the app's own package the real PackageInfo is used instead, with activities,
		// receivers and services. The app's own components stay registered after addPackage.
		if (packageName.equals(app.getPackageName())) {
			info = app.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES
					| PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
		}
		PackageStats stats = new PackageStats(packageName);
		stats.cacheSize = cacheSize;
		// Every package gets 4 MB of code, so only cacheSize differs between packages.
		stats.codeSize = 4 * MB;
		shadowOf(app.getPackageManager()).addPackage(info, stats);
		shadowOf(app.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
	}

	/** Runs a scan of the own app and the given packages, 3 MB of cache each, and returns its results screen. */
	private Intent scan(String... packages) throws Exception {
		writeInternal("blacklist_apps.xml", BLACKLIST);
		// The app itself has half a megabyte of cache, which does not change the shown total:
		// three other packages at 3 MB each give "9 MB".
		install(RuntimeEnvironment.getApplication().getPackageName(), MB / 2);
		for (String packageName : packages) {
			install(packageName, 3 * MB);
		}
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
		// The scan screen finishes itself once the scan is done and the results screen is started.
		idleUntil(scan::isFinishing);

		// One more than the given packages, since the app's own package is scanned too; for three
		// packages this is "4 / 4".
		int total = packages.length + 1;
		assertEquals(total + " / " + total, text(scan, R.id.tv_appsscannedof));
		assertEquals((packages.length * 3) + " MB", text(scan, R.id.tv_appscachetotal));
		// The saved scan time must lie within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - AppPrefs.getInstance(scan).getScanTime()) < 60000);
		Intent results = shadowOf(scan).getNextStartedActivity();
		assertEquals(ScanResultsActivity.class.getName(), results.getComponent().getClassName());
		return results;
	}

	@Test
	public void scanFindsTheBlacklistedAppAndOpensItsResults() throws Exception {
		Intent intent = scan("com.example.calendar", "com.example.malware", "com.example.notes");

		// One blacklisted package sets the status to error.
		assertEquals("STATUS_ERROR", AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getStatus());
		ScanResultsActivity results = Robolectric.buildActivity(ScanResultsActivity.class, intent).setup().get();
		ListView list = (ListView) results.findViewById(R.id.blackappsList);
		// Only the blacklisted package is listed, even though all three have cache.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("com.example.malware", ((AppsListItem) list.getAdapter().getItem(0)).getPackageName());
		assertEquals("9 MB", text(results, R.id.tv_totalcache));
	}

	@Test
	public void scanWithNoBlacklistedAppEndsWithNoThreats() throws Exception {
		Intent intent = scan("com.example.calendar");

		// With no blacklisted package the status is OK, and the list is hidden in favour of the
		// no-threats text.
		assertEquals("STATUS_OK", AppPrefs.getInstance(RuntimeEnvironment.getApplication()).getStatus());
		ScanResultsActivity results = Robolectric.buildActivity(ScanResultsActivity.class, intent).setup().get();
		assertOnScreen(results.findViewById(R.id.tv_nothreats));
		assertEquals(View.GONE, results.findViewById(R.id.blackappsList).getVisibility());
	}
}
