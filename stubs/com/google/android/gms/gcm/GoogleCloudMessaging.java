// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (Play services are not served): the GCM token
// source. register answers a token made once per app and kept in SharedPreferences; deliver hands a message
// to the app's receiver as a broadcast whose extras are the message data, as GCM does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
	}

	/**
	 * The sender ids are ignored and no network is used, unlike GCM, which registers with its
	 * servers and can throw IOException; here one random token per app is made once and kept.
	 */
	public String register(String... senderIds) {
		SharedPreferences sp = prefs(context);
		String token = sp.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("token", token).commit();
		}
		return token;
	}

	/** The server side: sends a message to this app once it holds a token. Returns whether it was delivered. */
	public static boolean deliver(Context context, Bundle data) {
		if (prefs(context).getString("token", null) == null) {
			return false;
		}
		context.sendBroadcast(new Intent(ACTION_RECEIVE).putExtras(data).setPackage(context.getPackageName()));
		return true;
	}
}
