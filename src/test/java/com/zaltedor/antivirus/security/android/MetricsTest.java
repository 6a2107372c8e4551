/*
 * Checks that each metric the app writes to the METRICS log also goes out as exactly one Google
 * Analytics event, with the same action, activity label and value. Dry run is switched on before
 * every test, so the tracker logs under GAv4 the hits it would have sent. reports() pairs each
 * METRICS line with its GAv4 hit. The tests then compare the report texts. They also check that
 * measured durations fall between bounds taken from clock readings around the calls.
 */
package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.zaltedor.antivirus.security.android.metrics.MetricsUtility;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class MetricsTest extends AppSandbox {

	@Before
	public void dryRun() {
		// Must run before any activity reports: without dry run, no "Would have sent hit" lines
		// are logged and reports() fails on every line.
		GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).setDryRun(true);
	}

	@Test
	public void jumpsAndBackStayInTheSessionHomeEndsItAndAResumeStartsANewOne() throws Exception {
		// start and started bracket the moment the session begins, and home and left bracket the
		// moment it ends. Any true length therefore lies in home - started .. left - start.
		long start = System.currentTimeMillis();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		long started = System.currentTimeMillis();
		// Three seconds is the splash delay SplashScreenActivityTest checks; afterwards the splash
		// has started MainActivity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		main.get().findViewById(R.id.btn_check_device).performClick();
		// Main is paused and stopped before the scan screen resumes. This is a jump within the
		// app, so no session end may be reported here.
		main.pause().stop();
		// Not setup(): its idling would let the apps scan finish and jump to the results.
		ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).create().start().resume();
		// So far only the splash's session start and the scan screen's ad loading are reported;
		// the jump from main adds nothing.
		assertEquals(List.of("Session started in SplashScreenActivity: 0",
				"Interstitial ad loading in ScanActivity: 0"), reports());

		// touch and touched bracket the interaction, so the time since it lies in home - touched
		// .. left - touch.
		long touch = System.currentTimeMillis();
		scan.get().onUserInteraction();
		long touched = System.currentTimeMillis();
		// 60 ms keeps both lower bounds at 50 ms or more, which within() requires.
		Thread.sleep(60);
		long home = System.currentTimeMillis();
		// Stopping with no other screen started counts as leaving the app, so two reports follow:
		// the session length, then the time since the last interaction.
		scan.pause().stop();
		long left = System.currentTimeMillis();
		List<String> r = reports();
		assertEquals(4, r.size());
		within(r.get(2), "Session length in ScanActivity", home - started, left - start);
		within(r.get(3), "Time since last interaction in ScanActivity", home - touched, left - touch);

		scan.start().resume();
		scan.get().onBackPressed();
		scan.pause().stop();
		// Returning to main adds no report, because the tail from index 4 must hold exactly the
		// two lines listed.
		main.restart().resume();
		r = reports();
		assertEquals(List.of("Session started in ScanActivity: 0", "Back pressed in ScanActivity: 0"),
				r.subList(4, r.size()));
	}

	@Test
	public void aClosedInterstitialReportsHowLongItWasShownAndZeroWhenNotShown() throws Exception {
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).create().get();
		long show = System.currentTimeMillis();
		// The show time is passed in, so the closed report measures from it: the bounds are close
		// - show .. closed - show.
		MetricsUtility.onShowInterstitialAd(show, scan);
		Thread.sleep(60);
		long close = System.currentTimeMillis();
		MetricsUtility.onCloseInterstitialAd(scan);
		long closed = System.currentTimeMillis();
		// A second close with no show in between reports 0.
		MetricsUtility.onCloseInterstitialAd(scan);
		scan.onBackPressed(); // stops the apps scan
		List<String> r = reports();
		assertEquals(List.of("Interstitial ad loading in ScanActivity: 0", "Interstitial ad shown in ScanActivity: 0"),
				r.subList(0, 2));
		within(r.get(2), "Interstitial ad closed in ScanActivity", close - show, closed - show);
		assertEquals("Interstitial ad closed in ScanActivity: 0", r.get(3));
	}

	/**
	 * Example: with "Session length in ScanActivity: 63", low 61 and high 65, the value 63 is
	 * parsed after the two characters ": " and passes. A low under 50 fails even when the value is
	 * in range.
	 */
	private static void within(String report, String what, long low, long high) {
		assertTrue(report, report.startsWith(what + ": "));
		long ms = Long.parseLong(report.substring(what.length() + 2));
		assertTrue(report + " not in " + low + ".." + high, low >= 50 && ms >= low && ms <= high);
	}

	/**
	 * The METRICS log lines, " ms" cut, each waited for as one Google Analytics event on the
	 * tracker for analytics_tracking_id: dry run (set first) logs the hits it would send.
	 */
	private static List<String> reports() throws InterruptedException {
		// The commas on both sides make the tracking id match as a whole field, not as the prefix
		// of a longer id.
		String tid = ", tid=" + RuntimeEnvironment.getApplication().getString(R.string.analytics_tracking_id) + ",";
		List<String> r = new ArrayList<>();
		for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("METRICS")) {
			// Group 1 is the event action, group 2 the activity used as label, and group 3 the
			// value in ms.
			Matcher m = Pattern.compile("(.+) in (\\w+): (\\d+) ms").matcher(line.msg);
			assertTrue(line.msg, m.matches());
			String hit = "ea=" + m.group(1) + ", ec=Metrics, el=" + m.group(2) + ", ev=" + m.group(3) + ",";
			// The hit may be logged after its METRICS line, so this polls every 20 ms, for up to
			// 100 tries or about 2 s.
			for (int i = 0; i < 100 && hits(hit, tid) == 0; i++) {
				Thread.sleep(20);
			}
			// Exactly one: a missing hit or a duplicate both fail.
			assertEquals(hit, 1, hits(hit, tid));
			r.add(line.msg.substring(0, line.msg.length() - 3));
		}
		return r;
	}

	private static long hits(String hit, String tid) {
		return ShadowLog.getLogsForTag("GAv4").stream()
				.filter(l -> l.msg.startsWith("Dry run enabled. Would have sent hit: ") && l.msg.contains(hit) && l.msg.contains(tid)).count();
	}
}
