/*
 * Handles JPush broadcasts. A registration stores the id as the JPush token and marks JPush bound.
 * A custom message becomes notification text and is shown unless that text is empty. No token
 * upload happens here.
 */
package com.melsatra.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

/** JPush: the registration id becomes jpushToken (JPush bound); a JSON message is shown as a notification. */
public class JPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			NVPushManager.jpushToken = intent.getStringExtra(JPushInterface.EXTRA_REGISTRATION_ID);
			PushUtils.setJpushBind(context, true);
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			String msg = NVPushManager.getNotificationMessage(intent.getStringExtra(JPushInterface.EXTRA_MESSAGE), context);
			if (!msg.isEmpty()) {
				NVPushManager.showPushNotification(msg, context);
			}
		}
	}
}
