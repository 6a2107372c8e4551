/*
 * Shows the splash layout for one second, then opens the app lock list and closes itself.
 */
package com.zaltedor.antivirus.security.android.module.splash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.zaltedor.antivirus.security.android.R;
import com.zaltedor.antivirus.security.android.module.lock.LockMainActivity;

/**
 * Short splash of the app lock, then its list of apps.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// The Handler is made on the main thread in onCreate, so the runnable runs there after
		// 1000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashActivity.this, LockMainActivity.class));
				// finish keeps the splash out of the back stack, so Back from the list does not
				// return to it.
				finish();
			}
		}, 1000);
	}
}
