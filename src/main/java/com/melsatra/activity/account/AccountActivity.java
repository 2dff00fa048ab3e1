/*
 * Drives one screen that switches between login, sign-up and forgotten-password forms by toggling
 * view visibility, validates the typed fields and passes valid input to an NVAccountManager. Focus
 * changes feed the validators: gaining focus silently recomputes whether the request button is
 * enabled, and losing focus validates that field with an error dialog and then re-checks the whole
 * form. The request button calls login or sign-up according to the static isNeedLogin flag, which
 * the view-switching clicks keep in step with mode. The manager callbacks show and dismiss one
 * shared progress dialog, report errors, and on success start the main app screen and close both
 * guide screens along with this one.
 */
package com.melsatra.activity.account;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.NVBaseActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPICreateUserPasswordResetResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPICreateUserResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPICreateUserTokenResponse;
import com.melsatra.manager.NVAccountManager;
import com.ppvue.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountActivity extends NVBaseActivity {
	
	/**
	 * Intent extra read in intLoginOrRegisterView; when it is absent the screen opens in
	 * MODE_LOGIN.
	 */
	public static final String KEY_MODE = "account_mode";
	public static final int    MODE_LOGIN    = 12;
	public static final int    MODE_REGISTER = 13;
	/**
	 * Static, so every instance shares it; the request button calls login() when true and sinUp()
	 * when false.
	 */
	public static boolean      isNeedLogin   = false;
	
	/** 登陆或者注册 */
	int mode;
	/**
	 * user, reg_email_msg and pass are overwritten with the field text on every validation, so
	 * they hold whatever was read last.
	 */
	String user;
	String reg_email_msg;
	String pass;
	private AccountActivity mainActivity = null;
	private Button requst_btn;
	private View businessView;
	private View cancel;
	private View toLogin;
	private View toLogin2;
	private View toSignup;
	private View submit;
	private TextView fPassNotice;
	private TextView forgetPass;
	private EditText username;
	private EditText password;
	private EditText password2;
	private EditText email_et;
	/**
	 * Scratch counter used only inside canReadyView and reset at its start.
	 */
	private int count;
	private NVAccountManager manager;
	/**
	 * Static so the reset throttle outlives this activity instance; its next field is compared
	 * with System.currentTimeMillis() in forgetPassword.
	 */
	private static NVRestAPICreateUserPasswordResetResponse fogetPasswordRes;
	/**
	 * Views that showBusinessView hides each time a form is shown; only submit and toSignup are
	 * added.
	 */
	private List<View> bottomRightViews = new ArrayList<View>();
	
	/**
	 * One progress dialog reused for every request the manager starts.
	 */
	ProgressDialog pd;
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.wel_forgetpass_tv:
				gotoFogetView();
				break;
			case R.id.wel_forgetpass_notice_tv:
				canEmail(true);
				break;
			case R.id.requst_btn:
				if (isNeedLogin) {
					login();
				} else {
					sinUp();
				}
				break;
			case R.id.wel_cancel_tv:
				finish();
				break;
			case R.id.wel_tologin_tv:
			case R.id.wel_tologin_tv2:
				// The flag is set before switching forms so the request button's action matches
				// the form now shown.
				isNeedLogin = true;
				gotoLoginView();
				break;
			case R.id.wel_tosignup_tv:
				isNeedLogin = false;
				gototSinupView();
				break;
			case R.id.wel_submit_tv:
				forgetPassword();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 // The theme is set before super.onCreate so it is in place before the layout is inflated.
		 this.setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		super.onCreate(savedInstanceState);
		mainActivity = this;
		setContentView(R.layout.activity_account);
		// initViews must come first because intLoginOrRegisterView and the form switchers touch
		// the views it looks up.
		initViews();
		intLoginOrRegisterView();
		initManager();
	}

	/**
	 * Any mode other than MODE_LOGIN, such as MODE_REGISTER or 99, opens the sign-up form.
	 */
	private void intLoginOrRegisterView() {
		if (getIntent() != null) {
			mode = getIntent().getIntExtra(KEY_MODE, MODE_LOGIN);
			if (mode == MODE_LOGIN) {
				isNeedLogin = true;
				gotoLoginView();
			} else {
				isNeedLogin = false;
				gototSinupView();
			}
		} else {
			isNeedLogin = true;
			gotoLoginView();
		}
	}

	/**
	 * 关闭两个欢迎界面
	 */
	public static void colsePrentActivity() {
		// Finishes the guide screens through their static instance fields; the null checks cover a
		// guide that was never opened.
		if (Guide01Activity.instanc != null) {
			Guide01Activity.instanc.finish();
		}
		if (Guide02Activity.instanc != null) {
			Guide02Activity.instanc.finish();
		}
	}

	private void initViews() {
		pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
		pd.setCancelable(true);
		pd.setCanceledOnTouchOutside(true);
		cancel = findViewById(R.id.wel_cancel_tv);
		toLogin = findViewById(R.id.wel_tologin_tv);
		toLogin2 = findViewById(R.id.wel_tologin_tv2);
		toSignup = findViewById(R.id.wel_tosignup_tv);
		submit = findViewById(R.id.wel_submit_tv);

		bottomRightViews.add(submit);
		bottomRightViews.add(toSignup);
		businessView = findViewById(R.id.wel_business_rl);
		username = (EditText) findViewById(R.id.wel_username_et);
		password = (EditText) findViewById(R.id.wel_password_et);
		password2 = (EditText) findViewById(R.id.wel_password2_et);
		email_et = (EditText) findViewById(R.id.wel_email_et);
		forgetPass = (TextView) findViewById(R.id.wel_forgetpass_tv);
		fPassNotice = (TextView) findViewById(R.id.wel_forgetpass_notice_tv);
		requst_btn = (Button) findViewById(R.id.requst_btn);

		// One listener serves all four fields; inputComplete tells them apart by view id.
		password.setOnFocusChangeListener(focusChangeListener);
		username.setOnFocusChangeListener(focusChangeListener);
		password2.setOnFocusChangeListener(focusChangeListener);
		email_et.setOnFocusChangeListener(focusChangeListener);

		requst_btn.setOnClickListener(clickListener);
		toLogin.setOnClickListener(clickListener);
		toLogin2.setOnClickListener(clickListener);
		toSignup.setOnClickListener(clickListener);
		forgetPass.setOnClickListener(clickListener);
		cancel.setOnClickListener(clickListener);
		submit.setOnClickListener(clickListener);
	}

	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				// 获得焦点时
				canReadyView();
			} else {
				// 焦点消失时
				inputComplete(v, true);
			}
		}
	};

	/**
	 * With isShow true, only the field that lost focus can raise an error dialog; the full-form
	 * check afterwards runs silently.
	 */
	private void inputComplete(View v, boolean isShow) {
		switch (v.getId()) {
		case R.id.wel_username_et:
			validateUserName(isShow);
			break;
		case R.id.wel_password_et:
			validatePassword(isShow);
			break;
		case R.id.wel_password2_et:
			canPassComparePass2(isShow);
			break;
		case R.id.wel_email_et:
			canEmail(isShow);
			break;

		default:
			break;
		}
		updateRequstReadyView();
	}

	/**
	 * In register mode three of the four checks are enough, so valid username, password and email
	 * with mismatched passwords gives count 3 and enables the button; sinUp still demands all four
	 * at tap time. In login mode count is 1 when either field is valid.
	 */
	private void canReadyView() {
		count = 0;
		if (mode == MODE_LOGIN) {
			if (validateUserName(false) || validatePassword(false))
				count++;
			if (count == 1) {
				readyView();
			} else {
				unReadyView();
			}
		} else if (mode == MODE_REGISTER) {
			if (validateUserName(false))
				count++;
			if (validatePassword(false))
				count++;
			if (canEmail(false))
				count++;
			if (canPassComparePass2(false))
				count++;
			
			if (count >= 3) {
				readyView();
			} else {
				unReadyView();
			}

		} else {
			unReadyView();
		}

	}

	private void updateRequstReadyView() {
		// This runs on every focus loss. Only the current mode's check runs, and canSinUp shows no
		// email error dialog here; canLogin still hides the keyboard once both fields are valid.
		if (mode == MODE_LOGIN && canLogin()) {
			readyView();
		} else if (mode == MODE_REGISTER && canSinUp(false)) {
			readyView();
		} else {
			unReadyView();
		}
	}

	/**
	 * Two stages: the shared utility's code, where any non-zero value is mapped to an error
	 * message, then a scan for CJK characters. It returns true only when both pass. isShow false
	 * gives a silent check.
	 */
	private boolean validateUserName(boolean isShow) {
		boolean isYes = false;
		user = username.getText().toString();
		int validateUsernamecode = NVBusinessUtil.validateUsername(user);
		if (validateUsernamecode != 0) {
			if (isShow)
				NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getMessageByUtilCode(validateUsernamecode, mainActivity), mainActivity);
		} else {
			if (isChineseChar(user)) {
				if (isShow)
					NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getMessageByUtilCode(NVBusinessUtilA.CODE_INVALID_CHARS, mainActivity), mainActivity);
			} else
				isYes = true;
		}
		return isYes;

	}

	public static boolean isChineseChar(String text) {
		boolean temp = false;
		// The range covers CJK unified ideographs, and find() needs only one anywhere, so "abc中"
		// returns true while "abc" returns false.
		Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
		Matcher m = p.matcher(text);
		if (m.find()) {
			temp = true;
		}
		return temp;
	}

	/**
	 * Non-zero codes from the password validator mean invalid; isShwo only controls whether the
	 * mapped message is shown.
	 */
	private boolean validatePassword(boolean isShwo) {
		boolean isYes = false;
		pass = password.getText().toString();
		int pCode = NVBusinessUtilA.validatePassword(pass);
		if (pCode != 0) {
			if (isShwo)
				NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getMessageByUtilCode(pCode, mainActivity), mainActivity);
		} else {
			isYes = true;
		}
		return isYes;
	}

	/**
	 * The username is checked with a dialog first. If an earlier reset response exists and the
	 * clock is still before its next time, the request is blocked; for example, with next 60000 ms
	 * ahead, every tap within that minute shows changepassword_error.
	 */
	private void forgetPassword() {
		if (!validateUserName(true))
			return;
		boolean isTimeOut;
		if (fogetPasswordRes != null) {
			if (System.currentTimeMillis() < fogetPasswordRes.next) {
				isTimeOut = true;
			} else {
				isTimeOut = false;
			}
		} else {
			isTimeOut = false;
		}
		if (isTimeOut) {
			String message = mainActivity.getString(R.string.changepassword_error);
			NVBusinessUtilA.getErrorAlertDialogWithMessage(message, mainActivity);
		} else {
			if (NVBusinessUtilA.isNetworkOk(this)) {
				user = username.getText().toString();
			}
			manager.getPasswrod(user);
		}

	}

	/**
	 * canLogin also hides the keyboard and checks the network. Note that manager.login takes the
	 * password before the username.
	 */
	private void login() {
		if (canLogin()) {
			user = username.getText().toString();
			pass = password.getText().toString();
			manager.login(pass, user);
		}
	}

	/**
	 * canSinUp(true) can show only the email dialog; register takes password, username and email
	 * in that order.
	 */
	private void sinUp() {
		if (canSinUp(true)) {
			user = username.getText().toString();
			pass = password.getText().toString();
			reg_email_msg = email_et.getText().toString();
			manager.register(pass, user, reg_email_msg);
		}
	}

	/**
	 * The keyboard is hidden as soon as both fields are valid, even when the network check then
	 * returns false.
	 */
	private boolean canLogin() {
		boolean isYes = false;
		if (!validateUserName(false)) {

		} else if (!validatePassword(false)) {

		} else {
			InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.hideSoftInputFromWindow(password.getWindowToken(), 0);
			isYes = NVBusinessUtilA.isNetworkOk(this);
		}
		return isYes;
	}

	/**
	 * Exact string comparison, so two empty fields count as a match.
	 */
	private boolean canPassComparePass2(boolean isShow) {
		boolean isYes = false;
		String pass2 = password2.getText().toString();
		pass = password.getText().toString();
		if (!pass.equals(pass2)) {
			if (isShow)
				NVBusinessUtilA.getErrorAlertDialogWithMessage(R.string.password_not_match, mainActivity);
		} else {
			isYes = true;
		}
		return isYes;
	}

	private boolean canEmail(boolean isShow) {
		boolean isYes = false;
		reg_email_msg = email_et.getText().toString();
		int validateEmailcode = NVBusinessUtil.validateEmail(reg_email_msg);
		if (validateEmailcode != 0) {
			if (isShow)
				NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getMessageByUtilCode(validateEmailcode, mainActivity), mainActivity);
		} else {
			isYes = true;
		}
		return isYes;
	}

	private boolean canSinUp(boolean isShow) {
		// Short-circuits left to right. With isShow (the sign-up tap), an invalid email shows its
		// dialog whenever the earlier checks pass.
		return validateUserName(false) && validatePassword(false) && canPassComparePass2(false) && canEmail(isShow) && NVBusinessUtilA.isNetworkOk(this);
	}

	/**
	 * readyView and unReadyView pair the enabled state with a text colour so the button's look
	 * follows its state.
	 */
	private void readyView() {
		requst_btn.setEnabled(true);
		requst_btn.setTextColor(getResources().getColor(R.color.black));
	}

	private void unReadyView() {
		requst_btn.setEnabled(false);
		requst_btn.setTextColor(getResources().getColor(R.color.c_gray));
	}

	/**
	 * Anonymous subclass whose overrides are the UI hooks for requests started by login, sinUp and
	 * forgetPassword.
	 */
	private void initManager() {
		manager = new NVAccountManager(mainActivity) {
			@Override
			public void onUIRequestError(NVAPIException e) {
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
				String errorMsg = NVBusinessUtilA.getAPIReturnMessage(e, mainActivity);
				NVBusinessUtilA.getErrorAlertDialogWithMessage(errorMsg, mainActivity);
			}

			@Override
			public void onUIRequestStart() {
				// Dismissing before show restarts the dialog if an earlier request left it on
				// screen.
				if (pd.isShowing()) {
					pd.dismiss();
				}
				pd.show();
			}

			@Override
			public void onUIRegisterScuess(NVRestAPICreateUserResponse res) {
				// Any exception from cancelling is swallowed so the navigation below still runs.
				try {
					if (pd != null) {
						if (pd.isShowing()) {
							pd.cancel();
						}
					}
				} catch (Exception e) {

				}
				NetViewApp.startAppActivity(true, mainActivity);
				colsePrentActivity();
				mainActivity.finish();

			}

			@Override
			public void onUILoginScuess(NVRestAPICreateUserTokenResponse res) {
				try {
					if (pd != null) {
						if (pd.isShowing()) {
							pd.cancel();
						}
					}
				} catch (Exception e) {

				}
				NetViewApp.startAppActivity(true, mainActivity);
				colsePrentActivity();
				mainActivity.finish();
			}

			@Override
			public void onUIPasswordChanageScuess() {
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
			}

			@Override
			public void onUIPasswordGetScuess(
					NVRestAPICreateUserPasswordResetResponse res) {
				// Storing the response arms the throttle checked in forgetPassword.
				fogetPasswordRes = res;
				if (pd != null) {
					if (pd.isShowing()) {
						pd.dismiss();
					}
				}
				new AlertDialog.Builder(mainActivity).setTitle(R.string.util_info_alert_title_str)
						.setMessage(getString(R.string.recoverpassword_success_str) + ":" + res.emailMask)
						.setPositiveButton(R.string.util_info_alert_button_ok_str, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Only the result is set; the activity stays open.
								AccountActivity.this.setResult(RESULT_OK);
							}
						}).show();
			}
		};
	}

	/**
	 * Clears all inputs and leaves mode unchanged, so validation during this form follows the last
	 * login or sign-up mode.
	 */
	private void gotoFogetView() {
		cleanIputView();
		showBusinessView();
		toLogin2.setVisibility(View.VISIBLE);
		submit.setVisibility(View.VISIBLE);
		password.setVisibility(View.GONE);
		password2.setVisibility(View.GONE);
		forgetPass.setVisibility(View.GONE);
		email_et.setVisibility(View.GONE);
		fPassNotice.setVisibility(View.VISIBLE);

		requst_btn.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
	}

	/**
	 * showBusinessView runs first and these lines override it; toLogin, which it hides, is shown
	 * again for sign-up.
	 */
	private void gototSinupView() {
		mode = MODE_REGISTER;
		showBusinessView();
		toLogin.setVisibility(View.VISIBLE);
		toSignup.setVisibility(View.GONE);
		toLogin2.setVisibility(View.GONE);
		password.setVisibility(View.VISIBLE);
		password2.setVisibility(View.VISIBLE);
		forgetPass.setVisibility(View.GONE);
		email_et.setVisibility(View.VISIBLE);
		fPassNotice.setVisibility(View.GONE);
		requst_btn.setVisibility(View.VISIBLE);
		requst_btn.setText(getString(R.string.login_signup));
	}

	private void gotoLoginView() {
		mode = MODE_LOGIN;
		showBusinessView();
		toLogin.setVisibility(View.GONE);
		toLogin2.setVisibility(View.GONE);
		toSignup.setVisibility(View.VISIBLE);
		password.setVisibility(View.VISIBLE);
		password2.setVisibility(View.GONE);
		forgetPass.setVisibility(View.VISIBLE);
		email_et.setVisibility(View.GONE);
		fPassNotice.setVisibility(View.GONE);
		requst_btn.setVisibility(View.VISIBLE);
		requst_btn.setText(getString(R.string.login_login_str));
	}

	private void cleanIputView() {
		username.setText("");
		password.setText("");
		password2.setText("");
		email_et.setText("");
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Shared base for every form: the business area and cancel are made visible, and toLogin and
	 * the bottom-right views are hidden.
	 */
	private void showBusinessView() {
		businessView.setVisibility(View.VISIBLE);
		toLogin.setVisibility(View.GONE);
		cancel.setVisibility(View.VISIBLE);
		for (View view : bottomRightViews) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Back acts like the cancel view, which finishes the activity, while that view is visible; in
	 * the forgotten-password form it is gone and normal back handling applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (cancel.getVisibility() == View.VISIBLE) {
				cancel.performClick();
				return true;

			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
