/*
 * Opens a dialog-styled screen that shows one text, passed as the KEY_TEXT extra.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows a text in a dialog window.
 */
public class NVDialogActivity extends Activity {
	public static final String KEY_TEXT = "text";

	public static void goToNVDialogActivity(Activity activity, String text) {
		Intent it = new Intent(activity, NVDialogActivity.class);
		it.putExtra(KEY_TEXT, text);
		activity.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that the window is built as a dialog without
		// an action bar.
		setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		super.onCreate(savedInstanceState);
		TextView tv = new TextView(this);
		// Converts 16 dp to pixels: density 2.0 gives 32 px on every side.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		tv.setPadding(pad, pad, pad, pad);
		// A missing extra gives null, which TextView shows as empty text.
		tv.setText(getIntent().getStringExtra(KEY_TEXT));
		setContentView(tv);
	}
}
