/*
 * Single-choice dialog of 25 whole-hour GMT offsets. The choice is kept in hours and read back
 * with getTimeZone once the listener is called. OK and Cancel are rebound after show so that they
 * only forward to the listener.
 */
package com.melsatra.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ppvue.R;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Picks a whole-hour zone from GMT-12:00 to GMT+12:00. Its buttons do not close it: the listener
 * dismisses the dialog itself.
 */
public class TimeZoneDialog {
	public static class Zone {
		public int timeZone;
		public String showString;
	}

	private final Activity activity;
	// Starts at the phone's zone, kept within the list.
	private int hours = Math.max(-12, Math.min(12, TimeZone.getDefault().getRawOffset() / 3600000));

	public TimeZoneDialog(Activity activity) {
		this.activity = activity;
	}

	public String getTimeZoneStr(int hours) {
		// Zero gets a plus sign, and values are padded to two digits: 0 gives GMT+00:00 and -5
		// gives GMT-05:00.
		return String.format(Locale.US, "GMT%s%02d:00", hours < 0 ? "-" : "+", Math.abs(hours));
	}

	public void show(final DialogInterface.OnClickListener listener) {
		String[] items = new String[25];
		for (int i = 0; i < items.length; i++) {
			// Index i holds offset i - 12, so index 0 is GMT-12:00 and index 24 is GMT+12:00.
			items[i] = getTimeZoneStr(i - 12);
		}
		final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.time_zone)
				.setSingleChoiceItems(items, hours + 12, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// Tapping a row changes hours at once, even if the user then presses
						// Cancel.
						hours = which - 12;
					}
				})
				.setPositiveButton(R.string.ok_str, null)
				.setNeutralButton(R.string.cancel_str, null)
				.show();
		// Must follow show, since getButton returns null before the dialog is shown.
		relay(dialog, DialogInterface.BUTTON_POSITIVE, listener);
		relay(dialog, DialogInterface.BUTTON_NEUTRAL, listener);
	}

	private void relay(final AlertDialog dialog, final int which, final DialogInterface.OnClickListener listener) {
		dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(dialog, which);
			}
		});
	}

	public Zone getTimeZone() {
		Zone zone = new Zone();
		zone.timeZone = hours;
		zone.showString = getTimeZoneStr(hours);
		return zone;
	}
}
