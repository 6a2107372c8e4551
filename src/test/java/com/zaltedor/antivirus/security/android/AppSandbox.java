package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zaltedor.antivirus.security.android.helper.AppsScanManager;
import com.zaltedor.antivirus.security.android.helper.FilesScanManager;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests. Robolectric keeps the app's classes between tests, so the singletons, which
 * hold the context of the test that made them, are cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSandbox {

	@Before
	public void clearSingletons() throws Exception {
		for (Class<?> type : new Class<?>[] {AppPrefs.class, AppsScanManager.class, FilesScanManager.class}) {
			// Each class must keep its singleton in a static field named instance. Renaming it
			// makes every test fail here with NoSuchFieldException.
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			// The receiver is null because the field is static.
			instance.set(null, null);
		}
	}

	/**
	 * Runs the main looper until the condition holds. An AsyncTask works on a real thread, and its
	 * results reach the main looper only when it runs.
	 */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds of 50 ms, about 20 s, before the assertion below fails.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Sleeping first gives the background thread time to finish. Idling then runs what it
			// posted.
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** The view is shown and, once laid out, has a height. */
	protected static void assertOnScreen(View view) {
		// Idling first lets pending layout passes run, so the height has been measured.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view.isShown() && view.getHeight() > 0);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Writes a file of the app's internal storage. */
	protected static void writeInternal(String file, String content) throws Exception {
		// This is the same private file area the app reads with openFileInput.
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(content.getBytes("UTF-8"));
		}
	}

	/** Clicks the shown button with the given text below the view. */
	protected static void click(View view, String text) {
		assertTrue(text, clicked(view, text));
	}

	private static boolean clicked(View view, String text) {
		// Only shown buttons count, so a hidden button with the same text is passed over. The
		// first match in depth-first order is clicked.
		if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(text)) {
			return view.performClick();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (clicked(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}
}
