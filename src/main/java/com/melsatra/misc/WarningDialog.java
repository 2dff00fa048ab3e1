/*
 * Builds an alert with the exception's message but does not show it; show displays it, and its OK
 * button only dismisses.
 */
package com.melsatra.misc;

import android.app.Activity;
import android.app.AlertDialog;

import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.ppvue.R;

/** An alert showing a cloud error's message. */
public class WarningDialog {

	private final AlertDialog dialog;

	public WarningDialog(Activity activity, NVAPIException e) {
		dialog = new AlertDialog.Builder(activity).setTitle(R.string.util_info_alert_title_str)
				.setMessage(e.getMessage()).setPositiveButton(R.string.ok_str, null).create();
	}

	public void show() {
		dialog.show();
	}
}
