/*
 * Second welcome screen offering account or local use, each with a help link. Static flags decide
 * whether a button first shows a tips dialog or goes straight on: the account path opens
 * AccountActivity in login mode, and the local path starts the main app and closes both guide
 * screens. instanc is static so AccountActivity can finish this screen.
 */
package com.melsatra.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melsatra.NVBaseActivity;
import com.melsatra.NVDialogActivity;
import com.melsatra.NVTipsDialogActivity;
import com.melsatra.app.NetViewApp;
import com.ppvue.R;

public class Guide02Activity extends NVBaseActivity {

	public static Guide02Activity instanc = null;
	public static boolean isNeedLogin = false;
	/**
	 * Both flags start true and nothing in this class changes them, so from here the buttons show
	 * the tips dialog.
	 */
	public static boolean isFirestLocal = true;
	public static boolean isFirstAccount = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		super.onCreate(savedInstanceState);
		instanc = this;
		setContentView(R.layout.activity_guide_02);
		initViews();
	}

	private void initViews() {
		findViewById(R.id.account_btn).setOnClickListener(clickListener);
		findViewById(R.id.account_help_tv).setOnClickListener(clickListener);
		findViewById(R.id.local_btn).setOnClickListener(clickListener);
		findViewById(R.id.local_help_tv).setOnClickListener(clickListener);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.account_btn:
				if (isFirstAccount) {
					NVTipsDialogActivity.gotoNVTipsDialogActivity(Guide02Activity.this,
							getString(R.string.account_help), false);
				} else {
					Intent it=new Intent(Guide02Activity.this, AccountActivity.class);
					// Forces the login form; AccountActivity would also default to login without
					// the extra.
					it.putExtra(AccountActivity.KEY_MODE, AccountActivity.MODE_LOGIN);
					startActivity(it);
				}

				break;
			case R.id.account_help_tv:
				NVDialogActivity.goToNVDialogActivity(Guide02Activity.this, getString(R.string.account_help));
				break;
			case R.id.local_btn:
				if (isFirestLocal) {
					NVTipsDialogActivity.gotoNVTipsDialogActivity(Guide02Activity.this, getString(R.string.local_help),
							true);
				} else {
					// Passes the static instance, which is this activity, then closes both guide
					// screens including this one.
					NetViewApp.startAppActivity(false,
							Guide02Activity.instanc);
					AccountActivity.colsePrentActivity();
				}
				break;
			case R.id.local_help_tv:
				NVDialogActivity.goToNVDialogActivity(Guide02Activity.this, getString(R.string.local_help));
				break;
			default:
				break;
			}
		}
	};

}
