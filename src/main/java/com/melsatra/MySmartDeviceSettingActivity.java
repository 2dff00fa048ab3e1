/*
 * Shows the settings fragment declared in its layout and makes that fragment's back button close
 * the screen. A static flag records where the device was picked.
 */
package com.melsatra;

import android.os.Bundle;
import android.view.View;

import com.melsatra.fragment.CamraSettingFragment;
import com.ppvue.R;

/** The current device's settings. */
public class MySmartDeviceSettingActivity extends NVBaseActivity {
	/** Whether the device was picked from My cameras (true) or from a friend's list (false). */
	public static boolean invokeFromMycameraList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, since the fragment is found by its id inside it.
		setContentView(R.layout.activity_my_smart_device_setting);
		((CamraSettingFragment) getSupportFragmentManager().findFragmentById(R.id.setting_fragment))
				.setBackOnClikListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
