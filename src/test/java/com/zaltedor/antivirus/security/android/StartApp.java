/*
 * Follows the launcher's path with no activity class written in: the launch intent comes from the
 * manifest, and each activity class is loaded by its component name. It then idles the main looper
 * so the splash can hand over, and idles again so the main screen's posted work runs. Finally it
 * prints every visible non-empty text and draws the decor view into a PNG.
 */
package com.zaltedor.antivirus.security.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would: the splash, then the main screen after its 3 s. Prints the
 * main screen's texts and draws it into target/screen-main.png. Run with mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Changing the launcher activity in the manifest changes what this starts; the class found
		// must extend Activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// Three seconds lets the splash start the next screen, as SplashScreenActivityTest checks.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// Runs what the main screen posted during setup before its texts are read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Screen: " + main.getClass().getSimpleName());
		View root = main.getWindow().getDecorView();
		printTexts(root);

		// The qualifiers give a 360x640 dp xhdpi screen, which is 720x1280 pixels at two pixels
		// per dp.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must exist, as it does after a Maven build; otherwise FileOutputStream
		// throws.
		FileOutputStream out = new FileOutputStream("target/screen-main.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Drawn into target/screen-main.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	private static void printTexts(View view) {
		// An invisible or gone view is skipped along with all of its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
