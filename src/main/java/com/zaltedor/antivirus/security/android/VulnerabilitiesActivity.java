/*
 * Shows the device's known vulnerabilities as dismissible cards and walks the user through a
 * success, rate and share dialog when one is marked fixed. onCreate binds the two static layouts,
 * loads entries for the running API level from an XML file in internal storage, and appends a card
 * for each entry whose title is not yet recorded as fixed in AppPrefs. Each card's button records
 * the fix, refreshes the all-clear panel and opens the dialog chain, which hides the card once the
 * user leaves it. The fixed-title store in AppPrefs is the shared state that both the card builder
 * and the all-clear check read.
 */
package com.zaltedor.antivirus.security.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.widget.SweetAlertDialog;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zaltedor.antivirus.security.android.metrics.MetricsUtility;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;
import com.zaltedor.antivirus.security.android.utils.Utils;
import com.zaltedor.antivirus.security.android.utils.Vulnerability;

import java.util.List;

public class VulnerabilitiesActivity extends Activity {

	/**
	 * Parent that cards and the back button are appended to, in the order they are added.
	 */
	private LinearLayout mainLayout;
	/**
	 * All-clear panel, shown whenever every loaded entry is marked fixed.
	 */
	private LinearLayout novulnLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		MetricsUtility.onCreateMetrics(this);
		setContentView(R.layout.activity_vulnerabilities_dynamic);

		// Must run before loading, since both the card builder and the all-clear check use these
		// two layouts.
		initMainLayout();

		loadVulnerabilities();
		configureAnalytics();

		// Added after the cards so the back button sits below them in the layout.
		createBackButton();
		// The share option in the dialog chain uses the Facebook share dialog.
		FacebookSdk.sdkInitialize(this);
	}

	private void configureAnalytics() {

		AppPrefs prefs = AppPrefs.getInstance(this);

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		Tracker t = analytics.newTracker(getResources().getString(
				R.string.analytics_tracking_id));
		// The screen name reported depends on the first-run flag AppPrefs keeps under this class's
		// simple name.
		String path = "Vulnerabilites screen";
		if (prefs.getFirstActivityRun(VulnerabilitiesActivity.class
				.getSimpleName()))
			path = "First Time Vulnerabilites screen";
		t.setScreenName(path);
		t.send(new HitBuilders.AppViewBuilder().build());

	}

	private void loadVulnerabilities() {
		int api = Build.VERSION.SDK_INT;

		// Entries are filtered by the running API level.
		List<Vulnerability> vulnerabilities = Utils.loadVulnerabilitiesFromInternalStorage(this,
				"vulnerabilities.xml", api);

		initDynamicLayout(vulnerabilities);
	}

	private void initMainLayout() {
		mainLayout = (LinearLayout) findViewById(R.id.vulnerabilities_layout);
		novulnLayout = (LinearLayout) findViewById(R.id.ll_novulnerabilities);
	}

	/**
	 * Returns early when nothing is open, so an empty list or one where every entry is fixed adds
	 * no cards.
	 */
	private void initDynamicLayout(List<Vulnerability> vulnerabilities) {
		if (checkIfNoVulnerabilities()) {
			return;
		}

		for (int i = 0; i < vulnerabilities.size(); i++) {
			final Vulnerability vuln = vulnerabilities.get(i);
			Log.d("PREFS", "Vulnerability title: " + vuln.getTitle());
			// Fixed entries are skipped but i still advances, so ids stay tied to the entry's list
			// position, not its on-screen position.
			if (AppPrefs.isVulnerabilityFixed(this, vuln.getTitle())) {
				continue;
			}

			// The id for dynamic button must not use similar id with other views
			final int llId = 2001 + i;
			// For example, the entry at index 3 gets button id 1004 and container id 2004.
			final int btnId = 1001 + i;
			mainLayout.addView(creatVulnerabilityView(btnId, llId,
					vuln.getTitle(), vuln.getDescription()));

			// The lookup works because the card was just attached to mainLayout, which is part of
			// the content view.
			final Button btn = (Button) findViewById(btnId);

			final Context activity = this;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog needs the container id, not the view, because the card is hidden
					// only when the user finishes the dialog.
					launchRateDialog(llId);
					// Recorded right away, so the entry is left out on the next load even if the
					// dialog is never finished.
					AppPrefs.saveFixedVulnerability(activity, vuln.getTitle());
					// Re-checked after saving so the all-clear panel can appear while the card is
					// still visible behind the dialog.
					checkIfNoVulnerabilities();
				}
			});
		}

	}

	/**
	 * Reloads the list rather than reusing the caller's copy, then counts entries and fixed
	 * titles; when the counts match, the panel is shown and true is returned. An empty list gives
	 * 0 == 0, so it also counts as all clear.
	 */
	private boolean checkIfNoVulnerabilities() {
		boolean noVulnerabilities = false;
		int vulnsDetected = 0;
		int vulnsFixed = 0;
		int api = Build.VERSION.SDK_INT;

		List<Vulnerability> vulnerabilities = Utils.loadVulnerabilitiesFromInternalStorage(this,
				"vulnerabilities.xml", api);

		for (int i = 0; i < vulnerabilities.size(); i++) {
			Vulnerability vuln = vulnerabilities.get(i);
			vulnsDetected++;
			if (AppPrefs.isVulnerabilityFixed(this, vuln.getTitle())) {
				vulnsFixed++;
			}
		}

		if (vulnsDetected == vulnsFixed) {
			novulnLayout.setVisibility(View.VISIBLE);
			noVulnerabilities = true;
		} else {
			novulnLayout.setVisibility(View.GONE);
		}

		return noVulnerabilities;
	}

	/**
	 * Converts density-independent pixels to pixels for this display and truncates to int; at a
	 * density of 2.0, 10 dp gives 20 px.
	 */
	private int dpTopx(int dp) {
		Resources r = this.getResources();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dp, r.getDisplayMetrics());
	}

	/**
	 * Builds one card: a row with an alert icon and the title, then the description, then the fix
	 * button. The container and button take the caller's ids so the click handler and the dialog
	 * can find them later.
	 */
	private LinearLayout creatVulnerabilityView(int buttonId, int layoutId,
			String title, String description) {

		LinearLayout container = new LinearLayout(this);
		container.setBackgroundResource(R.drawable.layout_bg_vulnerabilities);
		container.setGravity(Gravity.BOTTOM);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setId(layoutId);

		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		containerParams.leftMargin = dpTopx(10);
		containerParams.rightMargin = dpTopx(10);
		containerParams.topMargin = dpTopx(5);
		containerParams.bottomMargin = dpTopx(10);
		container.setLayoutParams(containerParams);

		LinearLayout row1 = new LinearLayout(this);

		row1.setGravity(Gravity.CENTER_HORIZONTAL);
		row1.setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		row1.setLayoutParams(rowParams);

		ImageView img_alert1 = new ImageView(this);
		// This id and the two text view ids below are fixed resources reused by every card, so
		// only the container and button ids tell cards apart.
		img_alert1.setId(R.id.img_alert1);
		img_alert1.setImageResource(R.drawable.ic_dialog_alert_holo_dark);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
				dpTopx(32), dpTopx(32));
		iconParams.gravity = Gravity.CENTER;
		img_alert1.setLayoutParams(iconParams);
		row1.addView(img_alert1);

		TextView tv_vulnerability_title1 = new TextView(this);
		tv_vulnerability_title1.setId(R.id.tv_vulnerability_title1);
		tv_vulnerability_title1.setGravity(Gravity.CENTER_VERTICAL);
		tv_vulnerability_title1.setText(title);
		tv_vulnerability_title1.setTextColor(getResources().getColor(
				R.color.textwhitecolor));
		tv_vulnerability_title1.setTextSize(14);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, dpTopx(32));
		tv_vulnerability_title1.setLayoutParams(titleParams);
		row1.addView(tv_vulnerability_title1);

		container.addView(row1);

		TextView tv_vulnerability_desc1 = new TextView(this);
		tv_vulnerability_desc1.setId(R.id.tv_vulnerability_desc1);
		tv_vulnerability_desc1.setText(description);
		tv_vulnerability_desc1.setTextColor(getResources().getColor(
				R.color.textwhitecolor));
		tv_vulnerability_desc1.setTextSize(12);
		LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		descParams.leftMargin = dpTopx(20);
		descParams.rightMargin = dpTopx(20);
		descParams.topMargin = dpTopx(5);
		descParams.bottomMargin = dpTopx(5);
		tv_vulnerability_desc1.setLayoutParams(descParams);
		container.addView(tv_vulnerability_desc1);

		Button btn_vulnerability_fix1 = new Button(this);
		btn_vulnerability_fix1.setId(buttonId);
		btn_vulnerability_fix1.setBackgroundResource(R.drawable.btn_vulnfix_shape);
		// Grey shadow with radius 5 and no offset behind the button text.
		btn_vulnerability_fix1.setShadowLayer(
				5, 0f, 0f, Color.parseColor("#A8A8A8"));

		btn_vulnerability_fix1.setText(getResources().getString(R.string.defend));
		btn_vulnerability_fix1.setTextColor(Color
				.parseColor("#FFFFFF"));
		btn_vulnerability_fix1.setTextSize(24);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dpTopx(40));
		buttonParams.gravity = Gravity.BOTTOM;
		buttonParams.bottomMargin = dpTopx(5);
		buttonParams.leftMargin = dpTopx(10);
		buttonParams.rightMargin = dpTopx(10);
		buttonParams.topMargin = dpTopx(8);
		btn_vulnerability_fix1.setLayoutParams(buttonParams);
		container.addView(btn_vulnerability_fix1);

		return container;

	}

	/**
	 * Builds a container holding a single back button with the same look as the fix buttons and
	 * appends it to mainLayout.
	 */
	private void createBackButton() {
		LinearLayout container = new LinearLayout(this);
		container.setGravity(Gravity.BOTTOM);
		container.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		containerParams.leftMargin = dpTopx(10);
		containerParams.rightMargin = dpTopx(10);
		containerParams.topMargin = dpTopx(10);
		containerParams.bottomMargin = dpTopx(10);
		container.setLayoutParams(containerParams);

		Button btn_back = new Button(this);
		btn_back.setBackgroundResource(R.drawable.btn_vulnfix_shape);
		btn_back.setShadowLayer(5,
				0f, 0f, Color.parseColor("#A8A8A8"));

		btn_back.setText(getResources().getString(R.string.back));
		btn_back.setTextColor(Color.parseColor("#FFFFFF"));
		btn_back.setTextSize(24);

		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The jump flag is passed to MetricsUtility before leaving this screen.
				MetricsUtility.setActivityJump(true,
						VulnerabilitiesActivity.this);
				onBackPressed();
			}
		});

		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, dpTopx(40));
		buttonParams.gravity = Gravity.BOTTOM;
		buttonParams.bottomMargin = dpTopx(5);
		buttonParams.leftMargin = dpTopx(10);
		buttonParams.rightMargin = dpTopx(10);
		buttonParams.topMargin = dpTopx(8);
		btn_back.setLayoutParams(buttonParams);
		container.addView(btn_back);

		mainLayout.addView(container);

	}

	/**
	 * Shows a success dialog; when it is confirmed, the dialog either turns into a rate prompt or
	 * closes. In every branch that closes the dialog, the card with this container id is hidden.
	 */
	private void launchRateDialog(int layoutId) {
		// Looked up once here and kept by every listener below.
		final LinearLayout ll = (LinearLayout) findViewById(layoutId);
		final Context activity = this;
		new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
				.setTitleText(getString(R.string.success))
				.setContentText(
						getString(R.string.app_short_name) + " "
								+ getString(R.string.successfully_fixed))
				.setConfirmText(getString(R.string.ok))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						// A stored rated flag skips the prompt; only the rate and share buttons
						// set it.
						boolean rated = AppPrefs.getRatedApp(activity);

						if (!rated) {
							// Reuses the open dialog instead of opening a new one: new texts and
							// listeners, added share and no-thanks buttons, then a switch to the
							// normal alert type.
							sDialog.setTitleText(
									activity.getString(R.string.rate_us))
									.setContentText(
											activity.getString(R.string.rate_us_message))
									.setConfirmText(
											activity.getString(R.string.rate))
									.setConfirmClickListener(
											new SweetAlertDialog.OnSweetClickListener() {
												@Override
												public void onClick(
														SweetAlertDialog sDialog) {
													try {
														// Asks the device's app store to open this app's
														// listing, using the running package name.
														startActivity(new Intent(
																Intent.ACTION_VIEW,
																Uri.parse("market://details?id="
																		+ getApplicationContext()
																				.getPackageName())));
													} catch (ActivityNotFoundException e) {
														// No app-store app on the device to open the link.
													}
													sDialog.cancel();
													// Set even when no app store could open the link, so
													// the prompt is not shown again.
													AppPrefs.saveRatedApp(
															activity, true);
													ll.setVisibility(View.GONE);
												}
											})
									.setNeutralText(
											activity.getString(R.string.share))
									.showNeutralButton(true)
									.setNeutralClickListener(
											new SweetAlertDialog.OnSweetClickListener() {
												@Override
												public void onClick(
														SweetAlertDialog sDialog) {
													// Shares a fixed store listing link through the
													// Facebook share dialog, which needs the SDK set up
													// in onCreate.
													ShareLinkContent content = new ShareLinkContent.Builder()
															.setContentUrl(
																	Uri.parse("https://play.google.com/store/apps/details?id=com.zaltedor.antivirus.security.android"))
															.build();
													ShareDialog
															.show(VulnerabilitiesActivity.this,
																	content);
													sDialog.cancel();
													AppPrefs.saveRatedApp(
															activity, true);
													ll.setVisibility(View.GONE);
												}
											})
									.setCancelText(
											activity.getString(R.string.no_thanks))
									.showCancelButton(true)
									.setCancelClickListener(
											new SweetAlertDialog.OnSweetClickListener() {
												@Override
												public void onClick(
														SweetAlertDialog sDialog) {
													// Declining leaves the rated flag unset, so the
													// prompt appears again after the next fix.
													sDialog.cancel();
													ll.setVisibility(View.GONE);
												}
											})
									.changeAlertType(
											SweetAlertDialog.NORMAL_TYPE);
						} else {
							// Already rated: closes and hides the card without prompting.
							sDialog.cancel();
							ll.setVisibility(View.GONE);
						}
					}
				}).show();
	}

}
