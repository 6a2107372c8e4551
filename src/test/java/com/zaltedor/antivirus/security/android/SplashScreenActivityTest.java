/*
 * Checks that the splash screen sets its three texts in the fonts loaded from assets. It then
 * checks that MainActivity is started only once 3 s have passed, and that the splash then
 * finishes.
 */
package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenActivityTest extends AppSandbox {

	@Test
	public void showsTheTitleInTheAssetFontsThenOpensMainAfter3s() {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		Typeface bold = Typeface.createFromAsset(splash.getAssets(), "fonts/rockwell_bold.ttf");
		// The top title uses the bold asset font with the bold style added; the bottom title uses
		// the font as loaded.
		assertEquals(Typeface.create(bold, Typeface.BOLD), font(splash, R.id.tv_app_title_top));
		assertEquals(bold, font(splash, R.id.tv_app_title_bottom));
		assertEquals(Typeface.createFromAsset(splash.getAssets(), "fonts/rockwell_regular.ttf"),
				font(splash, R.id.tv_splash_description));

		// At 2900 ms nothing has started yet; 100 ms more reaches the 3 s mark, when MainActivity
		// starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	private static Typeface font(SplashScreenActivity splash, int id) {
		return ((TextView) splash.findViewById(id)).getTypeface();
	}
}
