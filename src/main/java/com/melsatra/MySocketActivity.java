/*
 * A screen that only sets its title to the smart socket string and sets no content view.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;

import com.ppvue.R;

public class MySocketActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_smart_socket);
	}
}
