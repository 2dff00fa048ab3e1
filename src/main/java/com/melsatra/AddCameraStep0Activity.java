/*
 * A screen that only sets its title to the add-camera label and sets no content view.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;

import com.ppvue.R;

public class AddCameraStep0Activity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.navbar_label_addcamera_str);
	}
}
