/*
 * Handles Baidu push broadcasts. A bind result stores the channel id as the Baidu token, marks
 * Baidu bound in preferences and uploads the token. A message becomes notification text and is
 * shown unless that text is empty.
 */
package com.melsatra.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushManager;
import com.melsatra.common.webapi.pojo.NVPushPlatform;

/** Baidu: a bind result sets baiduToken and the bind flag and uploads it; a JSON message is shown as a notification. */
public class BaiduPushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (PushManager.ACTION_RECEIVE.equals(intent.getAction())) {
			NVPushManager.baiduToken = intent.getStringExtra(PushManager.EXTRA_CHANNEL_ID);
			PushUtils.setBaiduBind(context, true);
			NVPushManager.asyncUploadUserPNSInfo(NVPushManager.baiduToken, context.getApplicationContext(),
					NVPushPlatform.BAIDU);
		} else if (PushManager.ACTION_MESSAGE.equals(intent.getAction())) {
			String msg = NVPushManager.getNotificationMessage(intent.getStringExtra(PushManager.EXTRA_MESSAGE), context);
			if (!msg.isEmpty()) {
				NVPushManager.showPushNotification(msg, context);
			}
		}
	}
}
