package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppSandbox {

	@Test
	public void firstStartCopiesTheDataFilesAndWarnsNeverScanned() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		for (String file : new String[] {"blacklist_apps.xml", "blacklist_files.xml", "vulnerabilities.xml"}) {
			assertTrue(file, new File(main.getFilesDir(), file).length() > 0);
		}
		assertEquals(main.getString(R.string.status_warning), text(main, R.id.tv_status_title));
		assertEquals(main.getString(R.string.never_scanned), text(main, R.id.tv_status_desc));
		assertEquals("", text(main, R.id.tv_lastscan));
		assertEquals(main.getString(R.string.virus_database) + " 923sk22qb346", text(main, R.id.tv_virusdb));
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}
}
