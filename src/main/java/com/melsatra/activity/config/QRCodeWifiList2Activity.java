/*
 * Opens the Wi-Fi configuration screen in one of two modes, sound or QR code, passed as the
 * KEY_MODE int extra. onCreate reads no extra and only sets the title.
 */
package com.melsatra.activity.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ppvue.R;

public class QRCodeWifiList2Activity extends Activity {
	public static final String KEY_MODE = "mode";
	public static final int MODE_MUSIC = 1;
	public static final int MODE_QRCODE = 2;

	/**
	 * Any int is passed as is; musicConfigWifi passes 1 and qrcodeConfigWifi passes 2.
	 */
	public static void start(Activity activity, int mode) {
		Intent it = new Intent(activity, QRCodeWifiList2Activity.class);
		it.putExtra(KEY_MODE, mode);
		activity.startActivity(it);
	}

	public static void musicConfigWifi(Activity activity) {
		start(activity, MODE_MUSIC);
	}

	public static void qrcodeConfigWifi(Activity activity) {
		start(activity, MODE_QRCODE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.wifi_config);
	}
}
