/*
 * Opens SettingsActivity and checks that its preference summaries show the defaults. It then
 * changes the notification checkbox and the interval, and checks that the summaries follow.
 */
package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertEquals;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsActivityTest extends AppSandbox {

	@Test
	public void summariesShowAndFollowTheSettings() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference notifs = (CheckBoxPreference) settings.findPreference(SettingsActivity.KEY_PREF_NOTIFS);
		ListPreference interval = (ListPreference) settings.findPreference(SettingsActivity.KEY_PREF_NOTIFS_INTERVAL);
		assertEquals(settings.getString(R.string.pref_install_check_summ),
				settings.findPreference(SettingsActivity.KEY_PREF_INSTALL_CHECK).getSummary());
		assertEquals(settings.getString(R.string.pref_notif_summ_enabled), notifs.getSummary());
		// With no saved value the interval shows "3 days".
		assertEquals("3 days", interval.getSummary());

		notifs.setChecked(false);
		// The summary follows the new value, so it reads "7 days" at once.
		interval.setValue("7 days");
		assertEquals(settings.getString(R.string.pref_notif_summ_disabled), notifs.getSummary());
		assertEquals("7 days", interval.getSummary());
	}
}
