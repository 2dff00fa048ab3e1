/*
 * Service that checks Baidu push again on every start. It returns START_STICKY, so the system
 * recreates it after killing it. Binding is not supported.
 */
package com.melsatra.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Runs in its own process (":guard1" in the manifest) and checks Baidu push each time it is started. */
public class GuardPushService1 extends Service {
	/**
	 * The package name plus the process suffix, for comparing with running process names.
	 */
	public static String getName(Context context) {
		return context.getPackageName() + ":guard1";
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NVPushManager.checkBaiduPush(this);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
