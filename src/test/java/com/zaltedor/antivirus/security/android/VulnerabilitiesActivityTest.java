/*
 * Checks VulnerabilitiesActivity and XmlParserVulnerabilities against a vulnerabilities.xml
 * written to internal storage. Each entry in it is a string-array of lower bound, upper bound and
 * description, named by its title. The screen shows one card per entry in range, with card ids
 * 2001 and up and button ids 1001 and up. Defending an entry saves it, hides its card and shows an
 * OK dialog. A rating prompt then follows until Rate or Share saves the app as rated; No thanks
 * saves nothing.
 */
package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaltedor.antivirus.security.android.adapter.AppsListItem;
import com.zaltedor.antivirus.security.android.helper.XmlParserVulnerabilities;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;
import com.zaltedor.antivirus.security.android.utils.Vulnerability;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class VulnerabilitiesActivityTest extends AppSandbox {

	@Test
	public void defendingEveryEntryRatesOnceThenShowsTheNoVulnerabilitiesPanel() throws Exception {
		// With the range check at 35, as in the parser test, A and B get cards, while C, ending at
		// 34, gets none.
		write(entry("A", "21", "40") + entry("B", "30", "35") + entry("C", "15", "34"));
		Activity v = Robolectric.buildActivity(VulnerabilitiesActivity.class).setup().get();
		// The card text joins title, description and button text: "A A is bad Defend".
		assertEquals("A A is bad Defend", card(v, 2001, 1001));
		assertEquals("B B is bad Defend", card(v, 2002, 1002));
		assertNull(v.findViewById(2003));
		assertEquals(View.GONE, v.findViewById(R.id.ll_novulnerabilities).getVisibility());

		v.findViewById(1001).performClick();
		// The entry is saved as defended as soon as its button is tapped, before any dialog is
		// answered.
		assertTrue(AppPrefs.isVulnerabilityFixed(v, "A"));
		tap("OK");
		// After OK comes the rating prompt; Rate opens the store page and saves the app as rated.
		tap("Rate");
		assertEquals("market://details?id=" + v.getPackageName(), shadowOf(v).getNextStartedActivity().getDataString());
		assertTrue(AppPrefs.getRatedApp(v));
		assertEquals(View.GONE, v.findViewById(2001).getVisibility());

		v.findViewById(1002).performClick();
		tap("OK");
		// After OK no dialog stays open, because the app is already rated and no prompt follows.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, v.findViewById(2002).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.ll_novulnerabilities).getVisibility());
		click(v.getWindow().getDecorView(), "Back");
		assertTrue(v.isFinishing());

		// A new instance reads the saved entries, so A and B get no cards and only the
		// no-vulnerabilities panel shows.
		v = Robolectric.buildActivity(VulnerabilitiesActivity.class).setup().get();
		assertEquals(View.VISIBLE, v.findViewById(R.id.ll_novulnerabilities).getVisibility());
		assertNull(v.findViewById(2001));
		// With nothing left to defend, the scan results screen hides its vulnerabilities entry.
		assertEquals(View.GONE, results().findViewById(R.id.ll_scanresultsvulns).getVisibility());
	}

	@Test
	public void fromScanResultsNoThanksSavesNothingAndShareSavesRated() throws Exception {
		write(entry("A", "35", "35") + entry("B", "1", "99"));
		Activity r = results();
		r.findViewById(R.id.ll_scanresultsvulns).performClick();
		Intent next = shadowOf(r).getNextStartedActivity();
		Activity v = Robolectric.buildActivity(VulnerabilitiesActivity.class, next).setup().get();

		v.findViewById(1001).performClick();
		tap("OK");
		tap("No thanks");
		assertEquals(View.GONE, v.findViewById(2001).getVisibility());
		assertFalse(AppPrefs.getRatedApp(v));
		// No thanks hides the card but saves no rating and starts nothing, so the next defend
		// prompts again.
		assertNull(shadowOf(v).getNextStartedActivity());

		v.findViewById(1002).performClick();
		tap("OK");
		tap("Share");
		// Share starts a chooser, and the send intent sits inside it as EXTRA_INTENT.
		Intent send = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=" + v.getPackageName(),
				send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(AppPrefs.getRatedApp(v));
		assertEquals(View.GONE, v.findViewById(2002).getVisibility());
	}

	@Test
	public void parserKeepsBothBoundsAndDropsOutOfRangeBadAndShortEntriesAndOtherElements() throws Exception {
		String other = "<string name=\"note\">not an entry</string>";
		String xml = "<resources>" + other + entry("low", "35", "40") + other + entry("bad", "x", "40")
				+ entry("high", "21", "35") + entry("out", "36", "40") + entry("empty", "", "40")
				+ "<string-array name=\"short\"><item>1</item><item>99</item></string-array></resources>";
		// Both bounds are inclusive: "low" starts at 35 and "high" ends at 35, while "out" starts
		// at 36. A bound that is not a number or is empty drops the entry, as do arrays with fewer
		// than three items and elements that are not string-arrays.
		List<Vulnerability> list = new XmlParserVulnerabilities().parse(new ByteArrayInputStream(xml.getBytes()), 35);
		assertEquals(2, list.size());
		assertEquals("low", list.get(0).getTitle());
		assertEquals("high", list.get(1).getTitle());
	}

	@Test
	public void rateWithNoAppStoreStillClosesTheDialogAndHidesTheRow() throws Exception {
		write(entry("A", "1", "99"));
		Activity v = Robolectric.buildActivity(VulnerabilitiesActivity.class).setup().get();
		// With this set, starting an activity that nothing resolves throws, as it would on a
		// device with no store app.
		shadowOf(v.getApplication()).checkActivities(true);
		v.findViewById(1001).performClick();
		tap("OK");
		tap("Rate");
		// Rate must still close the dialog, save the app as rated and hide the row.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(AppPrefs.getRatedApp(v));
		assertEquals(View.GONE, v.findViewById(2001).getVisibility());
	}

	/**
	 * The title doubles as the array name and starts the description: entry("A", "21", "40") has
	 * the items 21, 40 and "A is bad".
	 */
	private static String entry(String title, String min, String max) {
		return "<string-array name=\"" + title + "\"><item>" + min + "</item><item>" + max + "</item><item>" + title
				+ " is bad</item></string-array>";
	}

	private static void write(String entries) throws Exception {
		writeInternal("vulnerabilities.xml", "<resources>" + entries + "</resources>");
	}

	/**
	 * Starts the results screen with an empty threat list and no cache extra.
	 */
	private static Activity results() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanResultsActivity.class)
				.putParcelableArrayListExtra(ScanActivity.EXTRA_BLACK_APPS_LIST, new ArrayList<AppsListItem>());
		return Robolectric.buildActivity(ScanResultsActivity.class, intent).setup().get();
	}

	private static String card(Activity v, int cardId, int buttonId) {
		View card = v.findViewById(cardId);
		return ((TextView) card.findViewById(R.id.tv_vulnerability_title1)).getText() + " "
				+ ((TextView) card.findViewById(R.id.tv_vulnerability_desc1)).getText() + " "
				+ ((Button) card.findViewById(buttonId)).getText();
	}

	/**
	 * Clicks the view with this text in the latest dialog, so it acts on whichever dialog opened
	 * last.
	 */
	private static void tap(String text) {
		click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}
}
