/*
 * Opens a dialog-styled screen with a tips text and an OK button, built in code as a vertical
 * layout. The isLocal extra chooses which of Guide02Activity's two static first-time flags OK
 * clears: isFirestLocal when true, isFirstAccount otherwise. The dialog then closes.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatra.activity.account.Guide02Activity;
import com.ppvue.R;

/**
 * Shows the tips of a guide button. OK marks the tips as read, so the button goes on at its next tap.
 */
public class NVTipsDialogActivity extends Activity {
	public static final String KEY_TIPS = "tips";
	public static final String KEY_IS_LOCAL = "isLocal";

	public static void gotoNVTipsDialogActivity(Activity activity, String tips, boolean isLocal) {
		Intent it = new Intent(activity, NVTipsDialogActivity.class);
		it.putExtra(KEY_TIPS, tips);
		it.putExtra(KEY_IS_LOCAL, isLocal);
		activity.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		super.onCreate(savedInstanceState);
		// Converts 16 dp to pixels, e.g. 48 px at density 3.0, and uses it as the padding on all
		// sides.
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		TextView tv = new TextView(this);
		tv.setText(getIntent().getStringExtra(KEY_TIPS));
		root.addView(tv);
		Button ok = new Button(this);
		ok.setId(R.id.tips_ok_btn);
		ok.setText(R.string.ok_str);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing extra reads as false, so the account flag is the one cleared.
				if (getIntent().getBooleanExtra(KEY_IS_LOCAL, false)) {
					Guide02Activity.isFirestLocal = false;
				} else {
					Guide02Activity.isFirstAccount = false;
				}
				// Only OK clears a flag; leaving by back keeps both flags as they were.
				finish();
			}
		});
		root.addView(ok);
		setContentView(root);
	}
}
