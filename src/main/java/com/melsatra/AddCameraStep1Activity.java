/*
 * Starts the first add-camera step with a type and a flag as Intent extras, under the keys
 * KEY_TYPE and KEY_FLAG. onCreate reads neither extra and only sets the title.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ppvue.R;

public class AddCameraStep1Activity extends Activity {
	public static final String KEY_TYPE = "type";
	public static final String KEY_FLAG = "flag";

	public static void addNetViewIICamera(int type, Activity activity, boolean flag) {
		Intent it = new Intent(activity, AddCameraStep1Activity.class);
		it.putExtra(KEY_TYPE, type);
		it.putExtra(KEY_FLAG, flag);
		activity.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_add_camera_step1);
	}
}
