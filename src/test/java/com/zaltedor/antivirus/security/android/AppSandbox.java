package com.zaltedor.antivirus.security.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaltedor.antivirus.security.android.helper.AppsScanManager;
import com.zaltedor.antivirus.security.android.helper.FilesScanManager;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests. Robolectric keeps the app's classes between tests, so the singletons, which
 * hold the context of the test that made them, are cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppSandbox {

	@Before
	public void clearSingletons() throws Exception {
		for (Class<?> type : new Class<?>[] {AppPrefs.class, AppsScanManager.class, FilesScanManager.class}) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/**
	 * Runs the main looper until the condition holds. An AsyncTask works on a real thread, and its
	 * results reach the main looper only when it runs.
	 */
	protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
