package com.zaltedor.antivirus.security.android;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltedor.antivirus.security.android.av.receivers.AVUpdateNotificationReceiver;
import com.zaltedor.antivirus.security.android.metrics.MetricsUtility;
import com.zaltedor.antivirus.security.android.module.splash.SplashActivity;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;
import com.zaltedor.antivirus.security.android.utils.MemoryUtils;
import com.zaltedor.antivirus.security.android.utils.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * Main activity class.
 * Display AppLock, QuickBoost buttons, status on protection state and menu.
 * The content toggles between virus exposed or threat free condition.
 *
 */

public class MainActivity extends Activity {
	
	long userInteractionTime = 0;
	
	private TextView tvStatus, tvStatusDesc, tvLastScan, tvVirusDB;
	private ImageView ivStatus, ivButtonStatus;
	private LinearLayout mainLayout;
	private AppPrefs preferences;
	private String layoutStatus;
	private boolean isScanClicked;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MetricsUtility.onCreateMetrics(this);
		setContentView(R.layout.activity_main_2);

		preferences = AppPrefs.getInstance(this);
		
		// This is the initial guess of what is rendered. changeStatusLayout overwrites it from the
		// stored status during initLayout.
		layoutStatus = "STATUS_OK";
		isScanClicked = false;

		// This runs before initLayout so the scan data files exist before any screen that reads
		// them can be opened.
		checkScanfiles();
		initLayout();
		initButtons();
		configureAnalytics();
		startRepeatingNotification();

	}

	@Override
	public void onUserInteraction() {
		// The time of the last touch or key event is handed to the metrics on pause.
		userInteractionTime = System.currentTimeMillis();
		super.onUserInteraction();
	}

	@Override
	public void onPause() {
		super.onPause();
		MetricsUtility.onPauseMetrics(this, userInteractionTime);	
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables the check button after returning from ScanActivity. The flag blocks a second
		// launch from repeated taps.
		isScanClicked = false;
		MetricsUtility.onResumeMetrics(this);
		refreshStatusLayout();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {

		case R.id.menu_scansdcard:
			// Marks the transition as an in-app jump for the metrics before leaving the screen.
			MetricsUtility.setActivityJump(true, MainActivity.this);
			Intent nextScreen = new Intent(
					MainActivity.this,
					ScanFilesActivity.class

					);

			startActivity(nextScreen);
			break;

		case R.id.menu_checkvulnerabilities:
			MetricsUtility.setActivityJump(true, MainActivity.this);
			nextScreen = new Intent(
					MainActivity.this,
					VulnerabilitiesActivity.class

					);

			startActivity(nextScreen);
			break;

		case R.id.menu_privacy:

			MetricsUtility.setActivityJump(true, MainActivity.this);
			nextScreen = new Intent(
					MainActivity.this,
					PrivacyPolicy.class

					);

			startActivity(nextScreen);
			break;

		case R.id.menu_settings:
			MetricsUtility.setActivityJump(true, MainActivity.this);
			nextScreen = new Intent(
					MainActivity.this,
					SettingsActivity.class

					);

			startActivity(nextScreen);
			break;

		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}


	private void initLayout() {
	
		mainLayout = (LinearLayout) findViewById(R.id.main_layout);
		ivStatus = (ImageView) findViewById(R.id.iv_status);
		tvStatus = (TextView) findViewById(R.id.tv_status_title);
		tvStatusDesc = (TextView) findViewById(R.id.tv_status_desc);
		ivButtonStatus = (ImageView) findViewById(R.id.img_check);
		tvLastScan = (TextView) findViewById(R.id.tv_lastscan);
		tvVirusDB = (TextView) findViewById(R.id.tv_virusdb);
		
		tvLastScan.setText("");
		tvVirusDB.setText(getResources().getString(R.string.virus_database)
				+ " " + AppPrefs.getVirusDBVersion(MainActivity.this));
	
			// This sets the warning and clears the first-run flag in the same call.
			// changeStatusLayout therefore never sees getFirstRun() true from this path, and the
			// "never scanned" text is not chosen here.
			if (preferences.getFirstRun()) {
				// Inform the user has not had scanned yet
				preferences.setFirstRun(false);
				preferences.setStatus("STATUS_WARNING");
			}
			// A stored threat status is kept: a stale scan downgrades only OK to WARNING, never
			// ERROR.
			if (preferences.getLongTimeSinceScan() && !preferences.getStatus().equals("STATUS_ERROR")) {
				// Inform the user needs to scan again
				preferences.setStatus("STATUS_WARNING");
			}
			if (preferences.getScanTime() != 0) {
				Resources res = getResources();
				SimpleDateFormat sdf = new SimpleDateFormat ("dd-MM-yyyy");
				Date date = new Date(preferences.getScanTime());            
				tvLastScan.setText(res.getString(R.string.last_scanned_on) + " " + sdf.format(date));
				tvLastScan.postInvalidate();
			}

		// This must run after the status adjustments above so the first render reflects them. It
		// also sets layoutStatus, which refreshStatusLayout compares against.
		changeStatusLayout();
	}
	
	/*
	 * This method is used to check if files are present in the internal memory.
	 * If its missing, its copied from the assets folder.
	 */
	private void checkScanfiles() {

		// Each open only tests whether the file exists, and the first missing file jumps straight
		// to the copy. The streams that do open are closed at once.
		try {
			openFileInput("blacklist_apps.xml").close();
			openFileInput("blacklist_files.xml").close();
			openFileInput("vulnerabilities.xml").close();

		} catch (FileNotFoundException e) {
			// All assets are copied whenever any one of the three files is missing.
			Utils.copyAssets(MainActivity.this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method is responsible for changing the UI components of the main layout depending on the 
	 * stored scan status.
	 * 
	 */
	private void changeStatusLayout() {
		
		// Any value other than "STATUS_OK" or "STATUS_WARNING", including "STATUS_ERROR", falls
		// through to the threat layout.
		String st = preferences.getStatus();
		
		mainLayout.setBackgroundColor(Color.TRANSPARENT);
		Resources res = getResources();
		
		if (st.equals("STATUS_OK")) {
			mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_normal));
			ivStatus.setImageDrawable(res.getDrawable(R.drawable.ic_status_ok));
			ivButtonStatus.setImageDrawable(res.getDrawable(R.drawable.btn_check_hw_selector));
			tvStatus.setText(res.getString(R.string.status_ok));
			tvStatusDesc.setText(res.getString(R.string.no_threats_found));
			layoutStatus = "STATUS_OK";
		} else if (st.equals("STATUS_WARNING")){
			mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_warning));
			ivStatus.setImageDrawable(res.getDrawable(R.drawable.ic_status_warning));
			ivButtonStatus.setImageDrawable(res.getDrawable(R.drawable.btn_check_hw_selector_warning));
			tvStatus.setText(res.getString(R.string.status_warning));
			// If neither condition holds, tvStatusDesc keeps whatever text it had before.
			if (preferences.getFirstRun()) {
				// Inform the user has not had scanned yet
				tvStatusDesc.setText(res.getString(R.string.never_scanned));
				
			} else if (preferences.getLongTimeSinceScan()) {
				// Inform the user needs to scan again
				tvStatusDesc.setText(res.getString(R.string.long_time_since_last_scan));
				
			}
			
			layoutStatus = "STATUS_WARNING";
			
		} else{
			mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_error));
			ivStatus.setImageDrawable(res.getDrawable(R.drawable.ic_status_threat));
			ivButtonStatus.setImageDrawable(res.getDrawable(R.drawable.btn_check_hw_selector_error));
			tvStatus.setText(res.getString(R.string.status_threat));
			tvStatusDesc.setText(res.getString(R.string.status_threats_found));
			layoutStatus = "STATUS_ERROR";
			
		}
	}
	
	/**
	 * This method is called in the onResume.
	 * This checks if a change in scan status has occured and updates the layout accordingly.
	 */
	private void refreshStatusLayout(){
		tvVirusDB.setText(getResources().getString(R.string.virus_database)
				+ " " + AppPrefs.getVirusDBVersion(MainActivity.this));
		
		String st = preferences.getStatus();
		// A scan time of 0 means no scan was recorded, and the last-scan label is left as it is.
		if (preferences.getScanTime() != 0) {
			Resources res = getResources();
			SimpleDateFormat sdf = new SimpleDateFormat ("dd-MM-yyyy");
			Date date = new Date(preferences.getScanTime());            
			tvLastScan.setText(res.getString(R.string.last_scanned_on) + " " + sdf.format(date));
			tvLastScan.postInvalidate();
		}
		// The widgets are redrawn only when the stored status differs from the last rendered one.
		if (!layoutStatus.equals(st)) {
			layoutStatus = st;
			mainLayout.setBackgroundColor(Color.TRANSPARENT);
			Resources res = getResources();
			
			if (st.equals("STATUS_OK")) {
				mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_normal));
				ivStatus.setImageDrawable(res.getDrawable(R.drawable.ic_status_ok));
				ivButtonStatus.setImageDrawable(res.getDrawable(R.drawable.btn_check_hw_selector));
				tvStatus.setText(res.getString(R.string.status_ok));
				tvStatusDesc.setText(res.getString(R.string.no_threats_found));
				
			} else if (st.equals("STATUS_WARNING")) {
				mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_warning));
				ivStatus.setImageDrawable(res.getDrawable(R.drawable.ic_status_warning));
				ivButtonStatus.setImageDrawable(res.getDrawable(R.drawable.btn_check_hw_selector_warning));
				tvStatus.setText(res.getString(R.string.status_warning));
				if (preferences.getFirstRun()) {
					//Inform the user has not had scanned yet
					tvStatusDesc.setText(res.getString(R.string.never_scanned));
					
				} else if (preferences.getLongTimeSinceScan()) {
					// Inform the user needs to scan again
					tvStatusDesc.setText(res.getString(R.string.long_time_since_last_scan));
					
				}
			} else {
				mainLayout.setBackgroundDrawable(res.getDrawable(R.drawable.bg_error));
				ivStatus.setImageDrawable(res.getDrawable(R.drawable.ic_status_threat));
				ivButtonStatus.setImageDrawable(res.getDrawable(R.drawable.btn_check_hw_selector_error));
				tvStatus.setText(res.getString(R.string.status_threat));
				tvStatusDesc.setText(res.getString(R.string.status_threats_found));
				
			}
		}
	}
	
	
	/*
	 * The following method is used to handle the button features of the main layout
	 * 
	 */
	private void initButtons() {
		
		// Check device button
		LinearLayout btnCheckDevice = (LinearLayout) findViewById(R.id.btn_check_device);
		btnCheckDevice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Guards against double taps starting several ScanActivity instances before this
				// activity pauses.
				if (!isScanClicked) {
					isScanClicked = true;
					MetricsUtility.setActivityJump(true, MainActivity.this);
					Intent nextScreen = new Intent(
							MainActivity.this,
							ScanActivity.class

							);

					startActivity(nextScreen);

				}
			}
		});
		
		// Scan button image
          ImageView ivScanBtn = (ImageView) findViewById(R.id.img_check);

        // Load the zoom in/out animation
          Animation zoomInOut = AnimationUtils.loadAnimation(this, R.anim.scale_up_down);

        // After that you ask your button to start this animation.
          ivScanBtn.startAnimation(zoomInOut);
		
		//Set on click listener for    ImageView ivMenu  to handle the menu actions like  Scan SDcard, CheckVulnerablities etc.
		ImageView ivMenu = (ImageView) findViewById(R.id.iv_menu);
		ivMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openOptionsMenu();
				
			}
		});

		// Applock button, used to launch the splash activity for applock.
		RelativeLayout btnAppLock = (RelativeLayout) findViewById(R.id.button_applock);
		btnAppLock.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent nextScreen = new Intent(
						MainActivity.this,
						SplashActivity.class
						
						);

				startActivity(nextScreen);
				
				
			}
		});
		
		//The boost button is used to boost the available memory by freeing up the memory. This displays the amount of memory freed.
		RelativeLayout btnBoost = (RelativeLayout) findViewById(R.id.button_boost);
		btnBoost.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//freeMemoryTask is executed. It compares the available memory before and after freeing to determine the memory boosted.
				new freeMemoryTask(MainActivity.this).execute();
				
			}
		});

	}
	/**
	 * This method configures GOOGLE AnalyticsTracker. The main screen and FIRST TIME MAIN SCREEN is tracked.
	 */
	private void configureAnalytics() {
		AppPrefs prefs = AppPrefs.getInstance(this);
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

		Tracker t = analytics.newTracker(getResources().getString(
				R.string.analytics_tracking_id));

		String path = "Main screen";
		// The first-run lookup is keyed by the activity's simple class name, so the first visit is
		// tracked under a separate screen path.
		if (prefs.getFirstActivityRun(MainActivity.class.getSimpleName())) {
			path = "First Time Main screen";
		}
		t.setScreenName(path);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
			
	//Memory boost task
	//The below task instance is used to determine the previous RAM available and after boosting the new ram available RAM.
	private static class freeMemoryTask extends AsyncTask<Void, Void, Void> {

		private SweetAlertDialog pDialog;
		private Context ctx;
		private int ramBefore, ramAfter;

		private freeMemoryTask(Context context) {
			this.ctx = context;
			pDialog = new SweetAlertDialog(ctx, SweetAlertDialog.CUSTOM_IMAGE_TYPE);
			pDialog.setCustomImage(R.drawable.ic_boost);
			pDialog.setTitleText(ctx.getString(R.string.ram_boosting));
			pDialog.setCancelable(false);
			// The dialog is shown here and again in onPreExecute. It is non-cancelable, so only
			// the confirm button dismisses it.
			pDialog.show();

		}

		@Override
		protected void onPreExecute() {
			pDialog.show();
			// This runs on the UI thread before doInBackground, giving the baseline for the
			// comparison.
			ramBefore = MemoryUtils.getRamFreeInMB(ctx);
		}

		@Override
		protected void onPostExecute(Void result) {
			// The Handler is created in onPostExecute, which runs on the main thread, so the
			// delayed runnable also runs there.
			Handler handler = new Handler();

			handler.postDelayed(new Runnable() {
				public void run() {
					// If the dialog was already dismissed, no second memory reading is taken and
					// nothing is shown.
					if (pDialog.isShowing()) {
						ramAfter = MemoryUtils.getRamFreeInMB(ctx);
						// A gain is reported in MB, for example 300 before and 420 after gives 120
						// MB. No gain, or a drop, shows the generic "optimized" text instead.
						if (ramAfter > ramBefore) {
							final int ramFreed = (ramAfter - ramBefore);
							pDialog.setTitleText(ctx.getString(R.string.memory_boosted))
								.setContentText(ctx.getString(R.string.memory_cleaned)  + ": " +
										 ramFreed + " MB").setConfirmText(ctx.getString(R.string.ok))
	                    				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
	                        			@Override
	                        			public void onClick(SweetAlertDialog sDialog) {
	                            			sDialog.dismiss();
	                       				}
	                    			}).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
						} else {
							pDialog.setTitleText(ctx.getString(R.string.memory_boosted))
								.setContentText(ctx.getString(R.string.memory_optimized)).setConfirmText(ctx.getString(R.string.ok))
	                    		.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
	                        		@Override
	                        		public void onClick(SweetAlertDialog sDialog) {
		                            	sDialog.dismiss();
		                       		}
	                    		}).changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
						}
					}
				}
			}, 2000);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				MemoryUtils.freeMemory(ctx);
				// The short sleep keeps the dialog visible for at least half a second. An
				// interrupt only skips the rest of the wait.
				Thread.sleep(500);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	/*
	 * Alarm manager is set with a repeating task set to execute every hour. 
	 * The AVUpdateNotificationReceiver is triggered on each alarm.
	 */
	private void startRepeatingNotification() {
		Intent myIntent = new Intent(MainActivity.this,
				AVUpdateNotificationReceiver.class);

		// FLAG_NO_CREATE returns null instead of creating an intent, so this checks whether a
		// matching broadcast with request code 0 is already registered. The alarm is scheduled
		// only once and is not reset every time the activity is created.
		boolean alarmUp = (PendingIntent.getBroadcast(MainActivity.this, 0,
				myIntent, PendingIntent.FLAG_NO_CREATE) != null);

		if (!alarmUp) {
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					MainActivity.this, 0, myIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// RTC does not wake the device, so a missed alarm fires the next time the device is
			// awake. The first trigger is now, so a receiver broadcast happens right after
			// scheduling.
			alarmManager.setRepeating(AlarmManager.RTC,  System.currentTimeMillis(), AlarmManager.INTERVAL_HOUR, pendingIntent);
		}
	}

}
