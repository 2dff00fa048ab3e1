/*
 * Turns the whole extras bundle of a GCM broadcast into notification text and posts a notification
 * unless that text is empty.
 */
package com.melsatra.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** GCM: the message data (the Intent's extras) is shown as a notification. */
public class GcmPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = NVPushManager.getNotificationMessage(intent.getExtras(), context);
		if (!msg.isEmpty()) {
			NVPushManager.showPushNotification(msg, context);
		}
	}
}
