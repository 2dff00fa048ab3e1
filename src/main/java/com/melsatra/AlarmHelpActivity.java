/*
 * Opens the alarm help screen from any activity through start, which passes no extras; the screen
 * only sets its title.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ppvue.R;

public class AlarmHelpActivity extends Activity {
	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, AlarmHelpActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_alarm_help);
	}
}
