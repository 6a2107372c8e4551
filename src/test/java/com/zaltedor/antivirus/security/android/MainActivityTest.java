/*
 * Drives MainActivity through Robolectric. The tests check that the data files are copied into
 * internal storage on the first start only. They check the status texts drawn from AppPrefs at
 * start and again on resume, and that the menu items open their screens. They also check the
 * memory boost dialog against free memory set on the shadow ActivityManager. start builds and sets
 * up a fresh activity each time; the AppPrefs singleton is cleared before each test by AppSandbox.
 */
package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class MainActivityTest extends AppSandbox {

	/**
	 * The data files that the first start is expected to copy.
	 */
	private static final String[] FILES = {"blacklist_apps.xml", "blacklist_files.xml", "vulnerabilities.xml"};

	@Test
	public void copiesTheDataFilesOnFirstStartOnly() throws Exception {
		MainActivity main = start().get();
		for (String file : FILES) {
			// A copied file is longer than one byte, so the one-byte "x" written next tells a
			// later copy apart.
			assertTrue(file, new File(main.getFilesDir(), file).length() > 1);
			Files.write(new File(main.getFilesDir(), file).toPath(), new byte[] {'x'});
		}
		// The second start must leave the "x" files alone; a new copy would overwrite them.
		start();
		for (String file : FILES) {
			assertEquals("x", new String(Files.readAllBytes(new File(main.getFilesDir(), file).toPath())));
		}
	}

	@Test
	public void showsTheStoredStatusAndRedrawsAChangeOnResume() {
		MainActivity main = start().get();
		// With nothing stored yet, the screen warns that there has never been a scan and shows no
		// scan date.
		assertStatus(main, R.string.status_warning, main.getString(R.string.never_scanned));
		assertEquals("", text(main, R.id.tv_lastscan));
		assertEquals(main.getString(R.string.virus_database) + " 923sk22qb346", text(main, R.id.tv_virusdb));

		AppPrefs prefs = AppPrefs.getInstance(main);
		// 5 * 24 * 3600 * 1000 is 432,000,000 ms, five days ago. That is old enough that an OK
		// status still shows the warning below.
		long scanTime = System.currentTimeMillis() - 5 * 24 * 3600 * 1000L;
		prefs.setStatus(AppPrefs.STATUS_OK);
		prefs.setScanTime(scanTime);
		main = start().get();
		assertStatus(main, R.string.status_warning, main.getString(R.string.long_time_since_last_scan));
		assertEquals(main.getString(R.string.last_scanned_on) + " "
				+ new SimpleDateFormat("dd-MM-yyyy").format(new Date(scanTime)), text(main, R.id.tv_lastscan));

		prefs.setStatus(AppPrefs.STATUS_ERROR);
		// The controller is kept so that the same instance can be paused and resumed after the
		// stored values change.
		ActivityController<MainActivity> controller = start();
		assertStatus(controller.get(), R.string.status_threat, main.getString(R.string.status_threats_found));
		prefs.setScanTime(System.currentTimeMillis());
		prefs.setStatus(AppPrefs.STATUS_OK);
		// Only a resume redraws here, so this checks that the status texts are read again in
		// onResume.
		controller.pause().resume();
		assertStatus(controller.get(), R.string.status_ok, main.getString(R.string.no_threats_found));
		prefs.setStatus(AppPrefs.STATUS_ERROR);
		controller.pause().resume();
		assertStatus(controller.get(), R.string.status_threat, main.getString(R.string.status_threats_found));
	}

	@Test
	public void menuButtonOpensTheMenuWhoseItemsOpenTheirScreens() {
		MainActivity main = start().get();
		main.findViewById(R.id.iv_menu).performClick();
		// The menu opens as its own window, which is the last view the window manager holds, and
		// its list has the platform's expanded_menu id.
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(main.getWindowManager())).getViews();
		ListView menu = windows.get(windows.size() - 1).findViewById(
				Resources.getSystem().getIdentifier("expanded_menu", "id", "android"));
		// The screens in menu order; the count must match too.
		Class<?>[] screens = {ScanFilesActivity.class, VulnerabilitiesActivity.class, PrivacyPolicy.class,
				SettingsActivity.class};
		assertEquals(screens.length, menu.getCount());
		for (int i = 0; i < screens.length; i++) {
			// Each item must report it was handled and start the screen at the same position.
			assertTrue(main.onOptionsItemSelected((MenuItem) menu.getItemAtPosition(i)));
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		// The privacy screen is built on its own to check the page its webview loads.
		WebView policy = Robolectric.buildActivity(PrivacyPolicy.class).setup().get().findViewById(R.id.webview);
		assertEquals("https://apps.example/privacy/", shadowOf(policy).getLastLoadedUrl());
	}

	@Test
	public void boostKillsTheOtherAppsAndTellsTheMemoryFreed() throws Exception {
		MainActivity main = start().get();
		ShadowActivityManager am = shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE));
		// One other app and this app itself; only the other may be killed.
		am.setProcesses(Arrays.asList(process("com.other.app"), process(main.getPackageName())));

		// Free memory goes from 300 to 420 MB, so the dialog must report 420 - 300 = 120 MB. The
		// trailing newline means another text follows, so a larger number such as 1200 would not
		// match.
		assertTrue(boost(main, am, 300, 420).contains(main.getString(R.string.memory_cleaned) + ": 120 MB\n"));
		assertEquals("com.other.app", am.getBackgroundPackage());
		// Free memory drops from 420 to 400 MB, so no amount is reported and the dialog shows the
		// optimized text instead.
		assertTrue(boost(main, am, 420, 400).contains(main.getString(R.string.memory_optimized)));
	}

	/** Boosts with the given MB available before and after, and returns the dialog's texts. */
	private static String boost(MainActivity main, ShadowActivityManager am, int before, int after)
			throws InterruptedException {
		// Set before the click, so this is the value read when the boost starts.
		memory(am, before);
		main.findViewById(R.id.button_boost).performClick();
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertTrue(texts(dialog).contains(main.getString(R.string.ram_boosting)));
		// The after value is set while the dialog runs, so the later reading sees it.
		memory(am, after);
		idleUntil(() -> {
			// Each round moves the main looper clock on two seconds, so the dialog's delayed steps
			// run without real waiting.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			return texts(dialog).contains(main.getString(R.string.memory_boosted));
		});
		return texts(dialog);
	}

	private static void memory(ShadowActivityManager am, int mb) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// The L makes the product a long, so large values do not overflow an int.
		info.availMem = mb * 1048576L;
		am.setMemoryInfo(info);
	}

	private static ActivityManager.RunningAppProcessInfo process(String pkg) {
		// The process is named after its package, with pid 1 and that package alone in its
		// pkgList.
		return new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] {pkg});
	}

	private static String texts(View view) {
		// Each visible text is prefixed with a newline, so every text starts a line in the result
		// and contains can check where one ends.
		String texts = view instanceof TextView && view.getVisibility() == View.VISIBLE
				? "\n" + ((TextView) view).getText() : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts += texts(((ViewGroup) view).getChildAt(i));
		}
		return texts;
	}

	private static ActivityController<MainActivity> start() {
		// setup takes the activity through create, start and resume, so it is shown and drawn.
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/**
	 * Checks both the title and the description, since a stored status and a stale scan can give
	 * the same title with different descriptions.
	 */
	private static void assertStatus(MainActivity main, int title, String desc) {
		assertEquals(main.getString(title), text(main, R.id.tv_status_title));
		assertEquals(desc, text(main, R.id.tv_status_desc));
	}
}
