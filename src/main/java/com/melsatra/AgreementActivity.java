/*
 * A screen that only sets its title to the agreement string and sets no content view.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;

import com.ppvue.R;

public class AgreementActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.more_agreement_str);
	}
}
