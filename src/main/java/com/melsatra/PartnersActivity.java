/*
 * A screen that only sets its title to the partners string and sets no content view.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;

import com.ppvue.R;

public class PartnersActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.more_partners_str);
	}
}
