// Stand-in for the Baidu push client's PushManager (the Baidu push client is not served).
// Keeps the started state and a channel id (made once per app) in SharedPreferences; startWork "binds" and
// hands the bind result, and deliver a message, to the app's receiver as broadcasts.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String EXTRA_CHANNEL_ID = "channel_id";
	public static final String EXTRA_MESSAGE = "message_string";

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("baidu_push_stand_in", Context.MODE_PRIVATE);
	}

	/**
	 * loginType and apiKey are ignored and the bind result is broadcast at once, whereas the real
	 * Baidu client first binds with the API key through its server.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = prefs(context);
		String channelId = sp.getString("channel", null);
		if (channelId == null) {
			channelId = UUID.randomUUID().toString().replace("-", "");
		}
		sp.edit().putString("channel", channelId).putBoolean("started", true).commit();
		send(context, new Intent(ACTION_RECEIVE).putExtra(EXTRA_CHANNEL_ID, channelId));
	}

	public static void stopWork(Context context) {
		prefs(context).edit().putBoolean("started", false).commit();
	}

	public static boolean isConnected(Context context) {
		return prefs(context).getBoolean("started", false);
	}

	/** The server side: pushes a message to this app while its work runs. Returns whether it was delivered. */
	public static boolean deliver(Context context, String message) {
		if (!isConnected(context)) {
			return false;
		}
		send(context, new Intent(ACTION_MESSAGE).putExtra(EXTRA_MESSAGE, message));
		return true;
	}

	private static void send(Context context, Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
