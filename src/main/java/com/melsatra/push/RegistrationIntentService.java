/*
 * Gets a GCM token, stores it in NVPushManager, uploads it and records in default preferences
 * whether the upload succeeded.
 */
package com.melsatra.push;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melsatra.common.webapi.pojo.NVPushPlatform;
import com.ppvue.R;

/**
 * Registers with GCM, keeps the token in NVPushManager.gcmToken and uploads it (the upload saves the arn).
 * "sentTokenToServer" records whether the upload succeeded, so repeatPushBind registers again when not.
 */
public class RegistrationIntentService extends IntentService {
	public RegistrationIntentService() {
		super("RegistrationIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Blocking network call; IntentService runs onHandleIntent on its worker thread, one
		// intent at a time.
		String token = GoogleCloudMessaging.getInstance(this).register(getString(R.string.gcm_defaultSenderId));
		NVPushManager.gcmToken = token;
		boolean sent = NVPushManager.uploadUserPNSInfo(token, this, NVPushPlatform.GCM);
		// Written even when false, which replaces an earlier true.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentTokenToServer", sent).commit();
	}
}
