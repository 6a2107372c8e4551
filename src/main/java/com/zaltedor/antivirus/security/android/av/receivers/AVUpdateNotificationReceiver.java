/*
 * On any broadcast it receives, starts two services in turn: one that may post a reminder to scan,
 * and one that checks the server for new virus definitions.
 */
package com.zaltedor.antivirus.security.android.av.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zaltedor.antivirus.security.android.av.services.GetServerVirusDefsService;
import com.zaltedor.antivirus.security.android.av.services.UpdateNotificationService;

public class AVUpdateNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent notificationIntent) {
		Intent service1 = new Intent(context, UpdateNotificationService.class);
		context.startService(service1);

		Intent service2 = new Intent(context, GetServerVirusDefsService.class);
		context.startService(service2);

	}
}
