/*
 * Reacts to package broadcasts by checking a newly installed or updated app against the blacklist
 * and telling the user the outcome through notifications. When the install-check preference is on,
 * it first posts a scanning notice and waits. It then takes the package name from the intent's
 * data and asks ApkScan whether that package is blacklisted. A hit marks the app status as an
 * error, opens the threat dialog and posts a malicious-app notice; otherwise it posts a safe
 * notice. Removals are received but do nothing.
 */
package com.zaltedor.antivirus.security.android.av.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.zaltedor.antivirus.security.android.MainActivity;
import com.zaltedor.antivirus.security.android.R;
import com.zaltedor.antivirus.security.android.ScanActivity;
import com.zaltedor.antivirus.security.android.ThreatDialogActivity;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;
import com.zaltedor.antivirus.security.android.utils.ApkScan;

public class InstallServiceReceiver extends BroadcastReceiver {
	/**
	 * Extra key under which the threat dialog receives the package name of the flagged app.
	 */
	public static final String EXTRA_PCK_NAME = "EXTRA_PCK_NAME";
	Intent launchIntent;	
	PendingIntent destIntent;
	String appFile;
	String message;
	private AppPrefs  preferences;
	
	@Override
	public void onReceive(Context context, Intent intentRecieved) {
		preferences = AppPrefs.getInstance(context);	
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The install check runs unless the user turned this preference off; it defaults to true.
		boolean checkInstall = sharedPref.getBoolean("pref_installCheck", true);
		
		Uri data = intentRecieved.getData();
		String sData = data.toString();
		String action = intentRecieved.getAction();
		
		if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			//app is removed
		}
		else {
			if (action.equals(Intent.ACTION_PACKAGE_INSTALL) || action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				// app is installed or updated
				if (checkInstall) {
					//Scan the installed apk
					launchIntent = new Intent(context, ScanActivity.class);
					launchIntent.putExtra(ScanActivity.EXTRA_ORIGIN, ScanActivity.ORIGIN_APP_INSTALLED_NOTIF);
					// Tapping the scanning notice opens the scan screen, tagged with an origin
					// value so that screen knows it came from an install.
					destIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
					Resources res = context.getResources();
					
					NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					//Notification scan in progress
					NotificationCompat.Builder scanNotificationBuilder = new NotificationCompat.Builder(context);
					Notification installNotification = scanNotificationBuilder
						.setContentIntent(destIntent)
						.setSmallIcon(R.mipmap.ic_launcher)
						.setWhen(System.currentTimeMillis())
						.setAutoCancel(true)
						.setContentTitle(res.getString(R.string.notifinstall_title))
						.setContentText(res.getString(R.string.notifinstall_scanning) + " " + sData)
						.build();
					
					// Id 1 is the scanning notice and the result uses id 2, so the result is
					// posted as a separate notice rather than replacing this one.
					notiManager.notify(1, installNotification);
					// Blocks this thread for two seconds before the package is looked up.
					SystemClock.sleep(2000);
					try{
						//Scan newly installed apk
						final PackageManager pm = context.getPackageManager();
						// The data URI has the form "package:<name>", so the text after the last
						// colon is the package name, e.g. "package:com.example.app" gives
						// "com.example.app".
						String packageName = sData.substring(sData.lastIndexOf(":") +1);
						// Throws if the package cannot be found; the catch below then prints the
						// trace and no result notice is posted.
						ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
						appFile=ai.sourceDir;
						if(ApkScan.isBlackListed(context, packageName)){
							
							// Records the error status in the app preferences before the dialog
							// and notice are shown.
							this.preferences.setStatus("STATUS_ERROR");
							
							launchIntent = new Intent(context, ThreatDialogActivity.class);
							// A receiver has no activity task of its own, so the dialog must be
							// started in a new task.
							launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							launchIntent.putExtra(EXTRA_PCK_NAME, packageName);
							context.startActivity(launchIntent);
							
							launchIntent = new Intent(context, MainActivity.class);
							destIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
							message = sData + " " + res.getString(R.string.notifinstall_is_malicious);
							//Notification threat detect
							NotificationCompat.Builder scanNotificationBuilder2 = new NotificationCompat.Builder(context);
							Notification notification = scanNotificationBuilder2
								.setContentIntent(destIntent)
								.setSmallIcon(R.mipmap.ic_launcher)
								.setWhen(System.currentTimeMillis())
								.setAutoCancel(true)
								.setContentTitle(res.getString(R.string.notifinstall_title))
								.setContentText(message).build();
							
							notiManager.notify(2, notification);
							
						}else{
						//Notification apk is safe
							launchIntent = new Intent(context, MainActivity.class);
							destIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
							// A line break separates the scan-completed text from the package
							// text.
							message = res.getString(R.string.notifinstall_scan_completed) + " \n" + sData + " " + res.getString(R.string.notifinstall_is_safe);
							NotificationCompat.Builder scanNotificationBuilder2 = new NotificationCompat.Builder(context);
							Notification notification = scanNotificationBuilder2
								.setContentIntent(destIntent)
								.setSmallIcon(R.mipmap.ic_launcher)
								.setWhen(System.currentTimeMillis())
								.setAutoCancel(true)
								.setContentTitle(res.getString(R.string.notifinstall_title))
								.setContentText(message).build();
							notiManager.notify(2, notification);
						}

					}catch(Exception e){

						e.printStackTrace();
					}
				}

			}
		}

	   
	}
}
