/*
 * Robolectric checks of the hourly alarm, the scan reminder's timing, the virus-definition update
 * and the install check. Updates come from a VirusDbServer child process that the app reaches
 * through the JVM-wide HTTP proxy properties: startServer sets the host and update sets the port,
 * so update needs startServer earlier in the same test. Installs are simulated by handing a
 * package-added broadcast straight to InstallServiceReceiver.
 */
package com.zaltedor.antivirus.security.android.av.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.zaltedor.antivirus.security.android.AppSandbox;
import com.zaltedor.antivirus.security.android.MainActivity;
import com.zaltedor.antivirus.security.android.R;
import com.zaltedor.antivirus.security.android.ScanActivity;
import com.zaltedor.antivirus.security.android.ThreatDialogActivity;
import com.zaltedor.antivirus.security.android.av.receivers.InstallServiceReceiver;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;
import com.zaltedor.antivirus.security.android.utils.ApkScan;
import com.zaltedor.antivirus.security.android.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class ReminderUpdateInstallTest extends AppSandbox {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Child JVM running VirusDbServer; null in tests that never call startServer.
	 */
	private Process server;

	@After
	public void stopServer() {
		if (server != null) server.destroy();
		// System properties are global to the JVM, so without clearing them later tests would
		// still send HTTP through the local proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void hourlyAlarmStartsTheReminderAndTheUpdate() throws Exception {
		// Setting up twice is deliberate: the single alarm asserted below shows a second launch
		// adds no second schedule.
		Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildActivity(MainActivity.class).setup();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// 3600000 ms is one hour between repeats.
		assertEquals(3600000, alarm.interval);
		// Firing the PendingIntent and idling the main looper lets the services start before they
		// are read.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedService returns services in start order, so the reminder service must
		// start first.
		assertEquals(UpdateNotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(GetServerVirusDefsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// With no backdated time this run shows nothing, yet afterwards a positive reminder time
		// must be stored.
		assertTrue(remind().isEmpty());
		assertTrue(app.getSharedPreferences("antivirus.preferences", 0).getLong("SHARED_PREFS_NOTIFICATION_TIME", 0) > 0);
		lastReminder(4);
		Intent tap = shadowOf(remind().get(0).contentIntent).getSavedIntent();
		assertEquals(ScanActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(ScanActivity.ORIGIN_SCAN_NOTIF, tap.getStringExtra(ScanActivity.EXTRA_ORIGIN));
	}

	@Test
	public void reminderWaitsForTheChosenIntervalUnlessTurnedOff() {
		// Each case is interval preference, days since the last reminder, and whether a reminder
		// is expected; null removes the preference, so the default applies, which shows after 4
		// days but not 2.
		Object[][] cases = {{null, 2, false}, {null, 4, true}, {"1 day", 2, true}, {"7 days", 4, false}, {"7 days", 8, true}};
		for (Object[] c : cases) {
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_notificationInterval", (String) c[0]).commit();
			lastReminder((Integer) c[1]);
			assertEquals(c[0] + " " + c[1], c[2], !remind().isEmpty());
		}
		// The interval stays "7 days" from the last case, so 8 days back would otherwise show a
		// reminder.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_notification", false).commit();
		lastReminder(8);
		assertTrue(remind().isEmpty());
	}

	@Test
	public void newServerVersionDownloadsBothBlacklists() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		update(startServer("stubs/virusdb"));
		// A newer served version puts the served app blacklist in use and copies the served file
		// blacklist byte for byte.
		assertTrue(ApkScan.isBlackListed(app, "com.example.smsfraud"));
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/virusdb/blacklist_files.xml")),
				Files.readAllBytes(new File(app.getFilesDir(), "blacklist_files.xml").toPath()));
		assertEquals("2026.12.01", AppPrefs.getVirusDBVersion(app));
		main.pause().resume();
		assertTrue(text(main.get(), R.id.tv_virusdb).endsWith(" 2026.12.01"));
	}

	@Test
	public void sameVersionOrSilentServerChangesNothing() throws Exception {
		Utils.copyAssets(app);
		// Storing the served version makes the server's files look current, so the package only
		// the served list blocks stays unblocked.
		AppPrefs.saveVirusDBVersion(app, "2026.12.01");
		String port = startServer("stubs/virusdb");
		update(port);
		assertFalse(ApkScan.isBlackListed(app, "com.example.smsfraud"));
		// After waitFor no server listens on the still-set proxy port, and the next update must
		// leave blacklist and version as they were.
		server.destroy();
		server.waitFor();
		AppPrefs.saveVirusDBVersion(app, "old");
		update(port);
		assertFalse(ApkScan.isBlackListed(app, "com.example.smsfraud"));
		assertEquals("old", AppPrefs.getVirusDBVersion(app));
	}

	@Test
	public void aFailedDownloadKeepsTheBlacklistInUseAndTheVersion() throws Exception {
		Utils.copyAssets(app);
		// The folder lacks blacklist_files.xml, so the server answers 404 for it.
		Path folder = Files.createTempDirectory("virusdb");
		for (String file : new String[] {"version.html", "blacklist_apps.xml"}) {
			Files.copy(Paths.get("stubs/virusdb", file), folder.resolve(file));
		}
		update(startServer(folder.toString()));
		// The app blacklist that did download is in use, while the file blacklist stays the
		// bundled asset.
		assertTrue(ApkScan.isBlackListed(app, "com.example.smsfraud"));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/blacklist_files.xml")),
				Files.readAllBytes(new File(app.getFilesDir(), "blacklist_files.xml").toPath()));
		// The version must not advance to the served one after the file blacklist failed.
		assertEquals("923sk22qb346", AppPrefs.getVirusDBVersion(app));
	}

	@Test
	public void blacklistedInstallOpensThreatDialogAndNotifies() {
		// The returned intent is the activity the receiver started for the flagged package.
		Intent threat = install("com.example.malware");
		assertEquals(AppPrefs.STATUS_ERROR, AppPrefs.getInstance(app).getStatus());
		assertTrue(installText().endsWith("com.example.malware is malicious"));
		assertEquals("com.example.malware", threat.getStringExtra(InstallServiceReceiver.EXTRA_PCK_NAME));
		ThreatDialogActivity dialog = Robolectric.buildActivity(ThreatDialogActivity.class, threat).setup().get();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.uninstall));
		Intent delete = shadowOf(dialog).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.malware", delete.getDataString());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void cleanInstallIsSafeAndTheSettingTurnsTheCheckOff() {
		install("com.example.clean");
		assertTrue(installText().endsWith("com.example.clean is safe"));
		ThreatDialogActivity dialog = Robolectric.buildActivity(ThreatDialogActivity.class).setup().get();
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.cancel));
		assertTrue(dialog.isFinishing());
		// Clearing here lets the emptiness check below see only the second install.
		nm().cancelAll();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_installCheck", false).commit();
		install("com.example.malware");
		assertTrue(shadowOf(nm()).getAllNotifications().isEmpty());
		assertEquals("", AppPrefs.getInstance(app).getStatus());
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<Notification> remind() {
		// Cancelling first means the result holds only what this one run posted.
		nm().cancelAll();
		Robolectric.buildService(UpdateNotificationService.class).create().startCommand(0, 1);
		return shadowOf(nm()).getAllNotifications();
	}

	private void lastReminder(int daysAgo) {
		// The long literal keeps the product from overflowing int, which 25 days already would; 8
		// days gives 691200000 ms.
		app.getSharedPreferences("antivirus.preferences", 0).edit()
				.putLong("SHARED_PREFS_NOTIFICATION_TIME", System.currentTimeMillis() - daysAgo * 86400000L).commit();
	}

	private String startServer(String folder) throws Exception {
		server = new ProcessBuilder("java", "stubs/virusdb/VirusDbServer.java", "0", folder).start();
		// readLine blocks until the server prints its listening line; dropping non-digits turns
		// "VirusDbServer listening on 54321" into "54321".
		String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().replaceAll("\\D", "");
		// With the proxy host on loopback, the app's HTTP requests reach this server whatever host
		// they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		return port;
	}

	private void update(String proxyPort) {
		System.setProperty("http.proxyPort", proxyPort);
		// Calling onHandleIntent directly runs the download on the test thread, so it has finished
		// when this returns.
		Robolectric.buildIntentService(GetServerVirusDefsService.class).create().get().onHandleIntent(null);
	}

	private Intent install(String pkg) {
		Utils.copyAssets(app);
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		shadowOf(app.getPackageManager()).installPackage(info);
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
		// Confirms the manifest routes ACTION_PACKAGE_ADDED to InstallServiceReceiver before
		// calling it directly.
		assertEquals(InstallServiceReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
		new InstallServiceReceiver().onReceive(app, added);
		// Null when the receiver started no activity.
		return shadowOf(app).getNextStartedActivity();
	}

	private String installText() {
		return shadowOf(nm()).getNotification(2).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
