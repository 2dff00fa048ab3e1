// Stand-in for the echo-cancelling calibration library, which measures the phone's speaker and microphone.
// Here a calibration is only recorded per sample rate in SharedPreferences.
package com.belvenix.echocancelling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.ppvue.R;

public class Standardization {
	public static final int SAMPLE_RATE = 8000;
	private static final String PREFS = "echo_standardization";

	public static void standardization(Activity activity, int sampleRate) {
		activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putLong("rate_" + sampleRate, System.currentTimeMillis()).apply();
		Toast.makeText(activity, R.string.video_standardization_done, Toast.LENGTH_SHORT).show();
	}

	/** Asks to calibrate while no calibration for SAMPLE_RATE is recorded. */
	public static void needStandardizationDialog(final Activity activity) {
		if (activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains("rate_" + SAMPLE_RATE)) {
			return;
		}
		new AlertDialog.Builder(activity)
				.setMessage(R.string.video_standardization_ask)
				.setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						standardization(activity, SAMPLE_RATE);
					}
				})
				.setNegativeButton(R.string.cancel_str, null)
				.show();
	}
}
