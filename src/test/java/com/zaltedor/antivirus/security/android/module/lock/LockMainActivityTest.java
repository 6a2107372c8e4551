/*
 * Robolectric checks of the app-lock list: three launchable apps with labels and icons are
 * installed before each test, and the list's checkboxes lock and unlock apps through AppPrefs. The
 * list fills in the background, so open() waits for all three rows, and a fresh activity is opened
 * to read stored lock states. Search filters rows by label ignoring case, and a list that arrives
 * after destroy is dropped.
 */
package com.zaltedor.antivirus.security.android.module.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaltedor.antivirus.security.android.AppSandbox;
import com.zaltedor.antivirus.security.android.MainActivity;
import com.zaltedor.antivirus.security.android.R;
import com.zaltedor.antivirus.security.android.module.splash.SplashActivity;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class LockMainActivityTest extends AppSandbox {

	/**
	 * Labels mix case and are in the order the list shows them, so rows are compared by index.
	 */
	private static final String[] NAMES = {"alpha Chat", "Beta Maps", "Zeta Mail"};
	private PackageManager pm;

	@Before
	public void installThreeApps() {
		pm = RuntimeEnvironment.getApplication().getPackageManager();
		for (String name : NAMES) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg(name);
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = pkg(name);
			// nonLocalizedLabel is the text the row must show.
			info.applicationInfo.nonLocalizedLabel = name;
			shadowOf(pm).installPackage(info);
			// Each icon is its own object, later matched with assertSame against the row's image.
			shadowOf(pm).setApplicationIcon(pkg(name), new ColorDrawable());
			ComponentName main = new ComponentName(pkg(name), pkg(name) + ".Main");
			// A MAIN/LAUNCHER filter makes each package launchable.
			shadowOf(pm).addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(pm).addIntentFilterForActivity(main, filter);
		}
	}

	@Test
	public void splashOpensListThatLocksUnlocksAndSearches() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.button_applock).performClick();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Idling one second lets the splash finish and start the list.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(splash.isFinishing());
		Intent toList = shadowOf(splash).getNextStartedActivity();
		assertEquals(LockMainActivity.class.getName(), toList.getComponent().getClassName());

		ListView list = open(toList);
		for (int i = 0; i < 3; i++) {
			assertEquals(NAMES[i], ((TextView) row(list, i).findViewById(R.id.tv_app_name)).getText());
			assertSame(pm.getApplicationIcon(pkg(NAMES[i])),
					((ImageView) row(list, i).findViewById(R.id.iv_app_icon)).getDrawable());
			assertFalse(box(list, i).isChecked());
		}
		// row() builds a fresh view, so this click goes through the adapter's listener and is
		// verified through AppPrefs.
		box(list, 1).performClick();
		assertTrue(AppPrefs.isAppLocked(main, pkg(NAMES[1])));

		ListView again = open(toList);
		assertTrue(box(again, 1).isChecked());
		assertFalse(box(again, 0).isChecked());
		box(again, 1).performClick();
		assertFalse(AppPrefs.isAppLocked(main, pkg(NAMES[1])));

		// "Chat" matches only "alpha Chat"; an empty search brings back all three.
		search(again, "Chat");
		assertEquals(1, again.getAdapter().getCount());
		assertEquals(NAMES[0], ((TextView) row(again, 0).findViewById(R.id.tv_app_name)).getText());
		search(again, "");
		assertEquals(3, again.getAdapter().getCount());

		// A list that arrives after the screen is left is not shown.
		List<Runnable> held = new ArrayList<>();
		// AsyncTask work is held instead of run, so destroy comes before the list loads.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ActivityController<LockMainActivity> left = Robolectric.buildActivity(LockMainActivity.class).setup();
		left.destroy();
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// Running the held work after destroy and idling leaves zero rows, proving the late list
		// is not shown.
		assertEquals(0, ((ListView) left.get().findViewById(R.id.lv_apps)).getAdapter().getCount());
	}

	@Test
	public void searchIgnoresCaseAndMayMatchNothing() throws Exception {
		ListView list = open(null);
		// "MA" matches "Maps" and "Mail" only when case is ignored, leaving Beta then Zeta.
		search(list, "MA");
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(NAMES[1], ((TextView) row(list, 0).findViewById(R.id.tv_app_name)).getText());
		assertEquals(NAMES[2], ((TextView) row(list, 1).findViewById(R.id.tv_app_name)).getText());
		search(list, "xyz");
		assertEquals(0, list.getAdapter().getCount());
	}

	private static String pkg(String name) {
		// "alpha Chat" gives "com.example.alph".
		return "com.example." + name.substring(0, 4).toLowerCase();
	}

	private static ListView open(Intent intent) throws InterruptedException {
		ListView list = Robolectric.buildActivity(LockMainActivity.class, intent).setup().get().findViewById(R.id.lv_apps);
		// Waits for all three rows, so each caller needs exactly the three installed apps.
		idleUntil(() -> list.getAdapter().getCount() == 3);
		return list;
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a new row view each call.
		return list.getAdapter().getView(position, null, list);
	}

	private static CheckBox box(ListView list, int position) {
		return row(list, position).findViewById(R.id.cb_lock);
	}

	/**
	 * Callers read the filtered count right after setting the text.
	 */
	private static void search(ListView list, String text) {
		((TextView) list.getRootView().findViewById(R.id.et_search)).setText(text);
	}
}
