/*
 * Started service that posts a reminder-to-scan notification when notifications are enabled and
 * the chosen interval has passed. The interval preference holds one of the labels in
 * pref_notif_intervals, and it maps to the day count at the same index in
 * pref_notif_time_interval_values. That day count is converted to seconds and handed to AppPrefs,
 * which decides whether it is time to show. Whatever the outcome, the service stops itself after
 * one pass.
 */
package com.zaltedor.antivirus.security.android.av.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.zaltedor.antivirus.security.android.R;
import com.zaltedor.antivirus.security.android.ScanActivity;
import com.zaltedor.antivirus.security.android.preferences.AppPrefs;

import java.util.Arrays;
import java.util.List;

public class UpdateNotificationService extends Service {

	private NotificationManager mManager;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Context ctx = getApplicationContext();

        Resources res = getResources();
        String[] notifIntervals = res.getStringArray(R.array.pref_notif_intervals);
        int[] notifIntervalsValues = res.getIntArray(R.array.pref_notif_time_interval_values);

        SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(this);
        boolean notificationsEnabled = sharedPref.getBoolean("pref_notification", true);
		if (notificationsEnabled) {
            float nextTimeToShowInSeconds;

            List<String> notifTime = Arrays.asList(notifIntervals);

            String preference = sharedPref.getString("pref_notificationInterval", "");

            // The two arrays are matched by index, so they must list the intervals in the same
            // order.
            int position = notifTime.indexOf(preference);
            //-1 if preference does not exists in predefined preferences, default delay 3 days
            if(position == -1)
                nextTimeToShowInSeconds = 3*24*60*60;
            else{
                // Days times 86400 in int arithmetic, e.g. 7 days gives 604800 seconds; the 3-day
                // default gives 259200.
                nextTimeToShowInSeconds = notifIntervalsValues[position]*24*60*60;
            }

            boolean isTimeElapsedToShow = AppPrefs.isTimeToShowNotification(nextTimeToShowInSeconds, ctx);
            if (isTimeElapsedToShow) {
                mManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                Intent intent1 = new Intent(ctx, ScanActivity.class);
                intent1.putExtra(ScanActivity.EXTRA_ORIGIN, ScanActivity.ORIGIN_SCAN_NOTIF);
                // Started from the application context, so NEW_TASK is required; CLEAR_TOP reuses
                // a scan screen already on the stack by closing those above it.
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent for the
                // same target and request code 0.
                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
                        ctx, 0, intent1,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                Uri alarmSound = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder scanNotificationBuilder = new NotificationCompat.Builder(this);
                Notification scanNotification = scanNotificationBuilder
                        .setContentIntent(pendingNotificationIntent)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setWhen(System.currentTimeMillis())
                        .setSound(alarmSound)
                        .setAutoCancel(true)
                        .setContentTitle(getResources().getString(R.string.notifscan_title))
                        .setContentText(
                                getResources().getString(
                                        R.string.notifscan_message)).build();
                // Id 0 keeps this notice apart from the install receiver's notices, which use ids
                // 1 and 2.
                mManager.notify(0, scanNotification);
            }
        }
        // Stops only if no later start has arrived since this one; START_NOT_STICKY means a killed
        // service is not restarted for this request.
        stopSelf(startId);
        return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
