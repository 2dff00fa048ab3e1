/*
 * Drives the account screens through Robolectric against the server NVRestFactory provides,
 * covering registration, login, password recovery, field checks, the login-or-register fragment
 * and the case with no network. Each test first resets shared state through TestApp, then reaches
 * AccountActivity either through Guide02Activity's account button (openLogin) or directly with a
 * mode extra (account). It fills the form in FIELDS order and presses the main button. Results are
 * read from the alerts the screen raises, the activities and services it starts, and the uid and
 * user name NetViewApp keeps afterwards. Server replies come back later, so alert() and
 * opensMainScreen poll with TestApp.until rather than asserting at once.
 */
package com.ppvue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melsatra.NetViewActivity;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.activity.account.Guide02Activity;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserRequest;
import com.melsatra.fragment.LoginOrRegFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.push.RegistrationIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Register form fields in the order the varargs type() fills them: user name, password,
	 * confirm password, email. The numbers in the validation cases index this array.
	 */
	private static final int[] FIELDS = { R.id.wel_username_et, R.id.wel_password_et, R.id.wel_password2_et, R.id.wel_email_et };
	/**
	 * Set only by openLogin; opensMainScreen checks that this guide finished too, so only call it
	 * after openLogin.
	 */
	private Guide02Activity guide;

	@Before
	public void setUp() {
		TestApp.reset();
	}

	@Test
	public void registerOpensMainScreenOnceNameIsFree() {
		AccountActivity a = openLogin();
		click(a, R.id.wel_tosignup_tv);
		submit(a, "alice", "secret1", "secret1", "alice@example.com");
		opensMainScreen(a);
		assertEquals("alice", NetViewApp.getUserName());
		// A successful registration also starts the push registration service, and it is the next
		// service the account screen started.
		assertEquals(RegistrationIntentService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
		// A fresh screen in register mode tries the name again; the server already holds alice, so
		// the taken message comes back and nothing opens.
		a = account(AccountActivity.MODE_REGISTER);
		submit(a, "alice", "secret2", "secret2", "other@example.com");
		assertEquals("This user name is already taken.", alert());
		staysOpen(a);
	}

	@Test
	public void loginOpensMainScreenOnlyForRightPassword() throws Exception {
		// Creates bobby straight on the server with password secret1, so only the screen's login
		// path is tested below.
		long uid = seed("bobby");
		AccountActivity a = openLogin();
		// Neither a wrong password nor an unknown name opens anything or turns login mode on; both
		// failures are checked before the right password is tried.
		submit(a, "bobby", "wrong12");
		assertEquals("Wrong password.", alert());
		submit(a, "nobody", "secret1");
		assertEquals("Unknown user name.", alert());
		staysOpen(a);
		assertFalse(NVAppManager.getInstance().isLoginMode(a));
		submit(a, "bobby", "secret1");
		opensMainScreen(a);
		// The uid the app keeps after login is the id the server returned when seed created the
		// user.
		assertEquals(uid, (long) NetViewApp.getUid());
		assertEquals("bobby", NetViewApp.getUserName());
		assertTrue(NVAppManager.getInstance().isLoginMode(a));
	}

	@Test
	public void forgotPasswordSendsResetThenWaits() throws Exception {
		seed("carol");
		AccountActivity a = openLogin();
		// The forgot-password link hides the password field and the main button, so the user name
		// field and the submit link are all that is left.
		click(a, R.id.wel_forgetpass_tv);
		assertEquals(View.GONE, a.findViewById(R.id.wel_password_et).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.requst_btn).getVisibility());
		type(a, "nobody");
		click(a, R.id.wel_submit_tv);
		assertEquals("Unknown user name.", alert());
		type(a, "carol");
		click(a, R.id.wel_submit_tv);
		assertEquals(a.getString(R.string.recoverpassword_success_str) + ":c***@example.com", alert());
		// A second request for the same name straight after the first is refused with the
		// change-password error.
		click(a, R.id.wel_submit_tv);
		assertEquals(a.getString(R.string.changepassword_error), alert());
	}

	@Test
	public void registerFieldsShowTheirRuleMessages() {
		AccountActivity a = account(AccountActivity.MODE_REGISTER);
		// Each row is { index into FIELDS, text typed, expected message resource }; for example {
		// 0, "abc", ... } is a three-letter user name that gets the length message, and { 3,
		// "a@b", ... } an email without a dot that gets the invalid-email message. The last row
		// types secret2 into the confirm field while the password is secret1.
		Object[][] cases = { { 0, "", R.string.util_code_empty }, { 0, "abc", R.string.util_code_username_length },
				{ 0, "ab c", R.string.util_code_invalid_chars }, { 0, "\u674e\u5c0f\u9f99x", R.string.util_code_invalid_chars },
				{ 1, "12345", R.string.util_code_password_length }, { 1, "pass word", R.string.util_code_invalid_chars },
				{ 3, "a@b", R.string.util_code_invalid_email }, { 2, "secret2", R.string.password_not_match } };
		// Valid user name and passwords go in first, so each case's alert can come only from the
		// field that case changes.
		type(a, "dave", "secret1", "secret1");
		EditText confirm = (EditText) a.findViewById(FIELDS[2]);
		// Validation runs when a field loses focus, so the test calls the focus listener with
		// false rather than moving focus.
		confirm.getOnFocusChangeListener().onFocusChange(confirm, false);
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // no email error before it is typed
		for (Object[] c : cases) {
			EditText f = type(a, FIELDS[(Integer) c[0]], (String) c[1]);
			f.getOnFocusChangeListener().onFocusChange(f, false);
			// The typed text is the assertion message, so a failing row names itself.
			assertEquals((String) c[1], a.getString((Integer) c[2]), alert());
		}
	}

	@Test
	public void loginOrRegButtonsStopPlayerAndOpenAccount() {
		// A plain FragmentActivity hosts the fragment, so only LoginOrRegFragment's own clicks are
		// tested.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final int[] stops = new int[1];
		// The override counts calls instead of stopping a player, so each button press must raise
		// the count by one.
		LoginOrRegFragment f = new LoginOrRegFragment() {
			@Override
			public void plyerNeedStop() {
				stops[0]++;
			}
		};
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// Runs the commit at once; without it getView() below would still be null.
		host.getSupportFragmentManager().executePendingTransactions();
		f.getView().findViewById(R.id.to_login).performClick();
		assertEquals(1, stops[0]);
		// The login button starts AccountActivity with MODE_LOGIN in KEY_MODE; the 0 default makes
		// a missing extra fail the check.
		assertEquals(AccountActivity.MODE_LOGIN, shadowOf(host).getNextStartedActivity().getIntExtra(AccountActivity.KEY_MODE, 0));
		f.getView().findViewById(R.id.to_reqister).performClick();
		assertEquals(2, stops[0]);
		Intent it = shadowOf(host).getNextStartedActivity();
		// Builds the screen the register button asked for; the sign-up label on the main button
		// and the visible email field show it opened in register mode.
		AccountActivity a = Robolectric.buildActivity(AccountActivity.class, it).setup().get();
		assertEquals(a.getString(R.string.login_signup), ((TextView) a.findViewById(R.id.requst_btn)).getText());
		assertEquals(View.VISIBLE, a.findViewById(R.id.wel_email_et).getVisibility());
	}

	@Test
	public void noNetworkSendsNothing() throws Exception {
		seed("erin");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets the active network to a disconnected WiFi link, so the screen sees no connection.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		AccountActivity a = openLogin();
		submit(a, "erin", "secret1");
		click(a, R.id.wel_tosignup_tv);
		// Both a login and a registration are tried, and neither may send anything.
		submit(a, "frank", "secret1", "secret1", "frank@example.com");
		staysOpen(a);
		// No dialog at all, neither progress nor alert, shows that no request was started.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(0, (long) NetViewApp.getUid());
		// Creating frank on the server here checks that the offline registration left no user
		// behind; the test fails if this call throws.
		seed("frank"); // still a free name
	}

	/** AccountActivity as Guide02's account button opens it (after the tips were read). */
	private AccountActivity openLogin() {
		// Static field, so it is set before the guide is built and holds for every Guide02Activity
		// this test creates.
		Guide02Activity.isFirstAccount = false;
		guide = Robolectric.buildActivity(Guide02Activity.class).setup().get();
		guide.findViewById(R.id.account_btn).performClick();
		// The account screen is built from the intent the guide's button started, so it gets
		// exactly the extras that button added.
		return Robolectric.buildActivity(AccountActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
	}

	private static AccountActivity account(int mode) {
		// Skips the guide, so the guide field keeps whatever an earlier openLogin in the same test
		// set.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra(AccountActivity.KEY_MODE, mode);
		return Robolectric.buildActivity(AccountActivity.class, it).setup().get();
	}

	private static long seed(String name) throws Exception {
		NVRestAPICreateUserRequest user = new NVRestAPICreateUserRequest();
		user.username = name;
		user.password = "secret1";
		user.email = name + "@example.com";
		// Returns the userID of the server's reply, which login tests compare with
		// NetViewApp.getUid().
		return NVRestFactory.getRestClient().createUser(user).userID;
	}

	private static EditText type(Activity a, int id, String text) {
		EditText f = (EditText) a.findViewById(id);
		f.setText(text);
		return f;
	}

	/**
	 * Fills FIELDS from the first onward: two texts fill user name and password for a login, four
	 * fill the whole register form; a fifth would index past FIELDS and throw.
	 */
	private static void type(Activity a, String... texts) {
		for (int i = 0; i < texts.length; i++) {
			type(a, FIELDS[i], texts[i]);
		}
	}

	private static void submit(Activity a, String... texts) {
		type(a, texts);
		click(a, R.id.requst_btn);
	}

	private static void click(Activity a, int id) {
		// performClick fires even on hidden views, so the assertion makes a click on a view the
		// current mode hides fail instead.
		assertTrue(a.findViewById(id).isShown());
		a.findViewById(id).performClick();
	}

	/** The message of the next alert (not the progress dialog) the screen shows. */
	private static String alert() {
		// ProgressDialog is an AlertDialog, so without the instanceof check the wait could end on
		// the progress dialog shown while a request runs.
		TestApp.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Clearing the latest dialog means the next alert() call waits for a new alert instead of
		// returning this one again.
		ShadowAlertDialog.reset();
		return shadowOf(d).getMessage().toString();
	}

	private void opensMainScreen(Activity a) {
		// The main screen opens only after the server replies, so the test polls instead of
		// checking once.
		TestApp.until(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(NetViewActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// A successful login or registration closes both the account screen and the guide that
		// opened it.
		assertTrue(a.isFinishing() && guide.isFinishing());
	}

	private static void staysOpen(Activity a) {
		assertFalse(a.isFinishing());
		// getNextStartedActivity removes the intent it returns, so null means nothing was started
		// since the last check.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
