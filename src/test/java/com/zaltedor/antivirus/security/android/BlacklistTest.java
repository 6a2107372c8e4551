/*
 * Checks ApkScan and FileScan against blacklist files written into the app's internal storage.
 * Each test first checks with no list written, then writes a list. It then checks that a listed
 * value matches and an unlisted one does not.
 */
package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaltedor.antivirus.security.android.utils.ApkScan;
import com.zaltedor.antivirus.security.android.utils.FileScan;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BlacklistTest extends AppSandbox {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void apkScanMatchesOnlyListedPackagesAndNothingWithoutAList() throws Exception {
		// No list file has been written yet, so nothing may match.
		assertFalse(ApkScan.isBlackListed(context, "com.example.malware"));

		writeInternal("blacklist_apps.xml", ScanActivityTest.BLACKLIST);
		assertTrue(ApkScan.isBlackListed(context, "com.example.malware"));
		// Items are compared whole, so a package that only starts with a listed name does not
		// match.
		assertFalse(ApkScan.isBlackListed(context, "com.example.malware.pro"));
	}

	@Test
	public void fileScanMatchesTheListedDigestOnlyAndNothingWithoutAList() throws Exception {
		// Both test files go in the cache dir and are checked by their content's digest, not by
		// their names.
		File eicar = new File(context.getCacheDir(), "eicar.com");
		File clean = new File(context.getCacheDir(), "clean.txt");
		ScanFilesActivityTest.write(eicar, ScanFilesActivityTest.EICAR);
		ScanFilesActivityTest.write(clean, "nothing to see");
		// The file's digest is not listed until the list is written below.
		assertFalse(FileScan.isBlackListed(context, eicar));

		// The item must equal the 32-digit lower-case hex digest that FileScan computes for the
		// eicar file; the clean file's digest differs from it.
		writeInternal("blacklist_files.xml", "<resources><string-array name=\"blacklist_files\">"
				+ "<item>44d88612fea8a8f36de82e1278abb02f</item></string-array></resources>");
		assertTrue(FileScan.isBlackListed(context, eicar));
		assertFalse(FileScan.isBlackListed(context, clean));
	}
}
