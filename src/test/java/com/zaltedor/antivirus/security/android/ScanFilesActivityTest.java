/*
 * Runs ScanFilesActivity's walk over files written to Robolectric's external storage. It checks
 * the progress state, the file and threat counts, the back button, and stopping the walk.
 * AsyncTask work is captured instead of run, so each test decides when, or whether, the walk
 * happens. The main looper is then idled to deliver the walk's results to the screen.
 */
package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.zaltedor.antivirus.security.android.helper.FilesScanManager;
import com.zaltedor.antivirus.security.android.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class ScanFilesActivityTest extends AppSandbox {

	/** The EICAR test file, which scanners detect as a virus. */
	static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

	/**
	 * Creates missing parent folders first, so nested paths such as Pictures/2026 can be written.
	 */
	static void write(File file, String content) throws Exception {
		file.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(file);
		writer.write(content);
		writer.close();
	}

	private ScanFilesActivity scan() throws Exception {
		Utils.copyAssets(RuntimeEnvironment.getApplication());
		// The walk is held back until the screen has shown its progress.
		List<Runnable> walks = new ArrayList<Runnable>();
		// Every task submitted to AsyncTask is stored in walks instead of running, so the progress
		// state can be seen.
		ShadowPausedAsyncTask.overrideExecutor(walks::add);
		ScanFilesActivity activity = Robolectric.buildActivity(ScanFilesActivity.class).setup().get();
		// While walking, the back button is hidden and the progress wheel is shown.
		assertEquals(View.GONE, activity.findViewById(R.id.iv_btnback).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_progresswheel).getVisibility());
		// The first captured task is the walk; it runs here on the test thread.
		walks.get(0).run();
		// Delivers the results the walk posted to the main thread; the screen then swaps the wheel
		// for the results and shows back.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_results).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_btnback).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ll_progresswheel).getVisibility());
		return activity;
	}

	@Test
	public void scanCountsEveryFileAndFindsTheEicarFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		write(new File(storage, "Documents/notes.txt"), "shopping list");
		write(new File(storage, "Download/eicar.com"), EICAR);
		write(new File(storage, "Pictures/2026/photo.jpg"), "not really a photo");

		ScanFilesActivity activity = scan();
		// All three files are counted, across nested folders, and only the EICAR file is a threat.
		assertEquals("3", text(activity, R.id.tv_appsscannedof));
		assertEquals("1", text(activity, R.id.tv_threats));

		activity.findViewById(R.id.iv_btnback).performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backDuringTheScanStopsIt() throws Exception {
		// Submitted tasks are dropped, so the walk never runs and the scan stays in progress until
		// back.
		ShadowPausedAsyncTask.overrideExecutor(walk -> { });
		ScanFilesActivity activity = Robolectric.buildActivity(ScanFilesActivity.class).setup().get();
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// Back must clear the scan manager's scanning flag, even though the walk never ran.
		assertFalse(FilesScanManager.getInstance(activity).isScanning());
	}

	@Test
	public void unmountedStorageShowsResultsWithNoFiles() throws Exception {
		// With storage removed the walk finds nothing, yet the results are still shown, with a
		// count of 0.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

		assertEquals("0", text(scan(), R.id.tv_appsscannedof));
	}
}
