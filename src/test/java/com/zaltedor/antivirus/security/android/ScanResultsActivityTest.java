/*
 * Checks the scan results screen from its intent, with two threats and 7 MB of cache. Uninstalling
 * both threats must empty the list and turn the status and background from error to normal.
 * Cleaning must then show the wheel until the cache is reported clean. The vulnerabilities panel
 * must open its screen, and back must finish. The CachePackageManager shadow answers
 * freeStorageAndNotify at once, so cleaning can complete under Robolectric.
 */
package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.IPackageDataObserver;
import android.os.RemoteException;
import android.view.View;
import android.widget.ListView;

import com.zaltedor.antivirus.security.android.adapter.AppsListItem;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;
import com.zaltedor.antivirus.security.android.utils.Utils;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Config(shadows = ScanResultsActivityTest.CachePackageManager.class)
public class ScanResultsActivityTest extends AppSandbox {

	/** Answers the request for free storage as a device does once the caches are cleared. */
	@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
	public static class CachePackageManager extends ShadowApplicationPackageManager {
		@Implementation
		protected void freeStorageAndNotify(long freeStorageSize, IPackageDataObserver observer) {
			try {
				// Reports success at once on the calling thread, with no package name.
				observer.onRemoveCompleted(null, true);
			} catch (RemoteException e) {
				// A RemoteException cannot be passed on from this override, so it fails the test
				// as an AssertionError.
				throw new AssertionError(e);
			}
		}
	}

	@Test
	public void uninstallingEveryThreatTurnsTheStatusOkAndCleanEmptiesTheCache() throws Exception {
		ArrayList<AppsListItem> threats = new ArrayList<AppsListItem>();
		for (String packageName : new String[] {"com.example.malware", "com.example.fakebank"}) {
			// Each threat is installed with 1 MB of cache, so the uninstall requests name packages
			// that exist.
			ScanActivityTest.install(packageName, ScanActivityTest.MB);
			threats.add(new AppsListItem(packageName, packageName, ScanActivityTest.MB, 5 * ScanActivityTest.MB, "1.0", false, true));
		}
		Utils.copyAssets(RuntimeEnvironment.getApplication());
		// Starts from error, so the switch to OK after the last uninstall can be seen.
		AppPrefs.getInstance(RuntimeEnvironment.getApplication()).setStatus("STATUS_ERROR");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanResultsActivity.class)
				.putParcelableArrayListExtra(ScanActivity.EXTRA_BLACK_APPS_LIST, threats)
				.putExtra(ScanActivity.EXTRA_APPS_CACHE, 7 * ScanActivityTest.MB);
		ScanResultsActivity results = Robolectric.buildActivity(ScanResultsActivity.class, intent).setup().get();
		assertEquals("7 MB", text(results, R.id.tv_totalcache));
		assertBackground(results, R.drawable.bg_error);

		ListView list = (ListView) results.findViewById(R.id.blackappsList);
		assertOnScreen(list);
		assertEquals(2, list.getChildCount());
		// The first row is com.example.fakebank and then com.example.malware, even though they
		// were added the other way round.
		for (String packageName : new String[] {"com.example.fakebank", "com.example.malware"}) {
			// Lays out the rows again after the previous removal, so child 0 is the current first
			// row.
			shadowOf(list).populateItems();
			// Each click must start ACTION_DELETE for the package in that row and must drop the
			// row from the adapter without waiting for a result.
			list.getChildAt(0).findViewById(R.id.btn_uninstall).performClick();
			Intent uninstall = shadowOf(results).getNextStartedActivity();
			assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
			assertEquals("package:" + packageName, uninstall.getDataString());
		}
		// Once the adapter is empty, the status must become OK and the background bg_normal.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("STATUS_OK", AppPrefs.getInstance(results).getStatus());
		assertBackground(results, R.drawable.bg_normal);

		results.findViewById(R.id.ll_deletecache).performClick();
		assertEquals(View.VISIBLE, results.findViewById(R.id.progress_wheel).getVisibility());
		// The wheel hides once the package manager's answer has been handled; with the shadow
		// above, that answer comes at once.
		idleUntil(() -> results.findViewById(R.id.progress_wheel).getVisibility() == View.GONE);
		assertEquals(results.getString(R.string.cache_is_cleaned), text(results, R.id.tv_totalcache));

		View vulnerabilities = results.findViewById(R.id.ll_scanresultsvulns);
		assertEquals(View.VISIBLE, vulnerabilities.getVisibility());
		vulnerabilities.performClick();
		assertEquals(VulnerabilitiesActivity.class.getName(),
				shadowOf(results).getNextStartedActivity().getComponent().getClassName());
		results.findViewById(R.id.btn_back).performClick();
		assertTrue(results.isFinishing());
	}

	/**
	 * Compares the resource id the background was created from, not the drawable object.
	 */
	private static void assertBackground(ScanResultsActivity results, int drawable) {
		assertEquals(drawable, shadowOf(results.findViewById(R.id.vulnerabilities_layout).getBackground()).getCreatedFromResId());
	}
}
