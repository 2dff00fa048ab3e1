/*
 * Robolectric tests of the More screen, which is reached from the main screen in either login or
 * local mode. They cover its rows, the cache size and cleaning, the version check dialogs, logout,
 * the QR-code Wi-Fi message keys, and two fragments hosted alone. AsyncTasks run inline and the
 * paused main looper is drained after each click, so background results have reached the views
 * before the asserts run. Helpers follow started intents by class and read the latest
 * AlertDialog's message and buttons.
 */
package com.ppvue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.*;

import cn.jpush.android.api.JPushInterface;

import com.melsatra.*;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.activity.account.Guide02Activity;
import com.melsatra.activity.config.QRCodeWifiList2Activity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.application.NVAppConfig;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.fragment.*;
import com.melsatra.fragment.medialibrary.MediaLibraryActivity;
import com.melsatra.manager.NVAppManager;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {
	/**
	 * main is set by mainScreen. The logout test uses it to check that the main screen finishes
	 * too.
	 */
	private NetViewActivity main;

	@Before
	public void setUp() {
		TestApp.reset();
		// AsyncTask bodies run on the calling thread. Their results are still posted to the main
		// looper, so they appear only once idle() drains it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** From NetViewActivity, opened as Guide02Activity does, through My cameras' left button. */
	private MoreActivity open(boolean login) throws Exception {
		// This follows the app's real path: guide screen, then startAppActivity, then the main
		// screen's left navbar button, which opens MoreActivity.
		mainScreen(login);
		click(main, R.id.navbar_back_button_tv);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return more;
	}

	private void mainScreen(boolean login) throws Exception {
		Guide02Activity guide = Robolectric.buildActivity(Guide02Activity.class).setup().get();
		if (login) {
			// Logging in has to come before startAppActivity, because the login flag and the
			// stored credential together decide the mode the main screen opens in.
			TestApp.login(guide, "amy");
		}
		NetViewApp.startAppActivity(login, guide);
		main = Robolectric.buildActivity(NetViewActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
		idle();
	}

	private static void idle() {
		// In paused looper mode, posted work runs only when the test drains the queue. This runs
		// every task that is due.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static Intent go(Activity a, int row, Class<?> expected) {
		click(a, row);
		return next(a, expected);
	}

	private static Intent next(Activity a, Class<?> expected) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected, shadowOf(i).getIntentClass());
		return i;
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The result is null both when no dialog was ever shown and when the latest one is no
		// longer showing. This lets tests assert that no dialog appeared.
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	private static Button button(int which) {
		return ShadowAlertDialog.getLatestAlertDialog().getButton(which);
	}

	private static void cacheFile(String name, int bytes) throws Exception {
		// The file is filled with zeros at the given size, and mkdirs creates subdirectories such
		// as image/ below the cache path.
		File f = new File(NVAppConfig.APP_CACHE_PATH + name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[bytes]);
	}

	@Test
	public void morePageShowsVersionUserAndCache() throws Exception {
		// 3 << 20 is 3,145,728 bytes, which the screen shows as "3M".
		cacheFile("image/a.jpg", 3 << 20);
		MoreActivity more = open(true);
		// The size is filled in after open returns, so the test waits for the text instead of
		// reading it once.
		TestApp.until(() -> text(more, R.id.data_clean_id).equals("3M"));
		// The expected version matches release 1, "1.0", which versionCheckBranches treats as the
		// current version.
		assertEquals("1.0(1)", text(more, R.id.more_version_id));
		assertEquals("User: amy", text(more, R.id.more_username_id));
		click(more, R.id.back_button_tv);
		assertTrue(more.isFinishing());
	}

	@Test
	public void localModeHidesAccountRowsAndSetsUpWifi() throws Exception {
		MoreActivity more = open(false);
		// In local mode, every account row and the cache row are GONE.
		for (int id : new int[] { R.id.more_logout_rl, R.id.more_repassword_rl, R.id.more_username_id, R.id.line_1,
				R.id.data_clean_ll }) {
			assertEquals(View.GONE, more.findViewById(id).getVisibility());
		}
		assertEquals("Log in", text(more, R.id.changepassword_str));
		assertEquals("Local Wi-Fi setup", text(more, R.id.config_wifi_tv));
		// The Wi-Fi row opens QRCodeWifiList2Activity with KEY_MODE set to 17. The default of 0
		// would make a missing extra fail the check.
		assertEquals(17, go(more, R.id.wifi_rl, QRCodeWifiList2Activity.class).getIntExtra(QRCodeWifiList2Activity.KEY_MODE, 0));
	}

	@Test
	public void cleanCacheAsksThenDeletesAndShowsFreedSize() throws Exception {
		// 2 MiB at the top of the cache and 1 MiB in image/ add up to 3,145,728 bytes. The
		// "Cleaned 3M" toast therefore shows that both levels were counted and deleted.
		cacheFile("a.bin", 2 << 20);
		cacheFile("image/b.jpg", 1 << 20);
		MoreActivity more = open(true);
		click(more, R.id.data_clean_ll);
		assertEquals("Clean the cache?", dialogMessage());
		button(AlertDialog.BUTTON_POSITIVE).performClick();
		// After cleaning, the text is "0 M", with a space. The exact string differs from "3M" and
		// is pinned as shown.
		TestApp.until(() -> text(more, R.id.data_clean_id).equals("0 M"));
		assertEquals("Cleaned 3M", ShadowToast.getTextOfLatestToast());
		assertEquals(0.0, NetViewApp.getAppCacheSize(), 0);
	}

	@Test
	public void versionCheckOffersNewerRelease() throws Exception {
		MoreActivity more = open(true);
		// The release is published only after the screen is open, so the silent check during open
		// found nothing newer. Version 2 is above the current release 1.
		NVRestFactory.getServer().publishRelease(2, "1.1", "Faster video");
		click(more, R.id.more_version_check_rl);
		assertEquals("Faster video", dialogMessage());
		// Store and Cancel sit on the neutral and negative buttons. The positive button opens the
		// download URL in a browser.
		assertEquals("Store Cancel", button(AlertDialog.BUTTON_NEUTRAL).getText() + " " + button(AlertDialog.BUTTON_NEGATIVE).getText());
		button(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent browser = shadowOf(more).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(more.getString(R.string.more_app_down_url), browser.getDataString());
	}

	@Test
	public void versionCheckBranches() throws Exception {
		MoreActivity more = open(true);
		// Opening the screen with no release published shows no dialog. An explicit check with
		// nothing published shows the failure message instead.
		assertNull(dialogMessage());
		click(more, R.id.more_version_check_rl);
		assertEquals("The request failed. Please try again.", dialogMessage());
		NVRestFactory.getServer().publishRelease(1, "1.0", "Same");
		click(more, R.id.more_version_check_rl);
		assertEquals("This is the latest version.", dialogMessage());
		// The dialog is dismissed so that dialogMessage returns null unless the next main screen
		// shows a new one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The silent check as the main screen opens shows only an update.
		mainScreen(false);
		assertNull(dialogMessage());
		NVRestFactory.getServer().publishRelease(3, "1.2", "Door bell");
		mainScreen(false);
		assertEquals("Door bell", dialogMessage());
	}

	@Test
	public void logoutClearsSessionAndReturnsToGuide() throws Exception {
		MoreActivity more = open(true);
		String udid = NVBusinessUtilA.getUDID(more);
		// The test waits until the login has registered push info, so the null check at the end
		// proves that logout deleted it.
		TestApp.until(() -> NVRestFactory.getServer().getPnsInfo(udid) != null);
		// The flag is set to false first, so the final assert shows that logout sets it back to
		// true.
		Guide02Activity.isFirstAccount = false;
		click(more, R.id.more_logout_rl);
		assertEquals("Log out of this account?", dialogMessage());
		button(AlertDialog.BUTTON_POSITIVE).performClick();
		// runOneTask runs only the first queued task. That exposes the progress dialog while it is
		// still showing, before idle() runs the logout to its end and dismisses it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		Dialog pd = ShadowDialog.getLatestDialog();
		assertTrue(pd instanceof ProgressDialog && pd.isShowing());
		idle();
		assertFalse(pd.isShowing());
		next(more, Guide02Activity.class);
		// Logout finishes both the More screen and the main screen that opened it, and returns to
		// Guide02Activity.
		assertTrue(more.isFinishing() && main.isFinishing());
		assertFalse(NVAppManager.getInstance().isLoginMode(more));
		assertNull(NVRestFactory.getKeyManager().loadUserCredential());
		assertNull(NVBusinessUtilA.getAWSCredentialSP(more));
		assertNull(NVRestFactory.getServer().getPnsInfo(udid));
		assertTrue(MyCamFragment.nodeManager == null && Guide02Activity.isFirstAccount);
		assertTrue(JPushInterface.isPushStopped(more));
	}

	@Test
	public void rowsOpenTheirScreens() throws Exception {
		MoreActivity more = open(true);
		assertEquals("Add camera", text(more, R.id.config_wifi_tv));
		click(more, R.id.more_repassword_rl);
		ShadowActivity.IntentForResult pw = shadowOf(more).getNextStartedActivityForResult();
		assertEquals(ChangePasswordActivity.class, shadowOf(pw.intent).getIntentClass());
		// The mask keeps the low 16 bits, where FragmentActivity keeps the caller's own request
		// code. Bits set above them do not affect the check.
		assertEquals(18, pw.requestCode & 0xffff);
		// Once logged in, the Wi-Fi row opens AddCameraStep1Activity with KEY_TYPE 12 instead of
		// the local QR-code setup.
		assertEquals(12, go(more, R.id.wifi_rl, AddCameraStep1Activity.class).getIntExtra(AddCameraStep1Activity.KEY_TYPE, 0));
		go(more, R.id.more_problem_rl, ProblemsActivity.class);
		go(more, R.id.more_partners_rl, PartnersActivity.class);
		go(more, R.id.more_about_rl, AboutActivity.class);
		go(more, R.id.info_manager_ll, MediaLibraryActivity.class);
		click(more, R.id.audio_standard_rl);
		assertEquals("Calibration recorded.", ShadowToast.getTextOfLatestToast());
		// Logged out while open: the row leads to login.
		NVRestFactory.getKeyManager().clearUserCredential();
		assertEquals(AccountActivity.MODE_LOGIN, go(more, R.id.more_repassword_rl, AccountActivity.class).getIntExtra(AccountActivity.KEY_MODE, 0));
		assertTrue(more.isFinishing());
	}

	@Test
	public void qrcodeMessageAndItsKeys() throws Exception {
		// Before any message is made, the getters return these placeholder texts.
		assertEquals("no key", NetViewApp.getQRCodeKeyID());
		assertEquals("no keysecret", NetViewApp.getQRCodeKeysecret());
		// The message is the Wi-Fi config message followed by a JSON object. Its keyid is two
		// lowercase hex characters, and its keysecret is the first four characters of the MD5 of
		// keyid. The same pair is then returned by the getters.
		String msg = NetViewApp.makeQrcodeMessage("home", "pw123456");
		String wifi = NVBusinessUtilA.getWiFiConfigMessage("home", "pw123456");
		assertTrue(msg.startsWith(wifi));
		JSONObject keys = new JSONObject(msg.substring(wifi.length()));
		String keyid = keys.getString("keyid");
		assertTrue(keyid.matches("[0-9a-f]{2}"));
		assertEquals(NVBusinessUtilA.getMD5(keyid).substring(0, 4), keys.getString("keysecret"));
		assertEquals(keyid, NetViewApp.getQRCodeKeyID());
		assertEquals(keys.getString("keysecret"), NetViewApp.getQRCodeKeysecret());
	}

	private static FragmentActivity host(Fragment f) {
		// A plain FragmentActivity hosts the fragment under android.R.id.content.
		// executePendingTransactions makes its views available as soon as host returns.
		FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		return a;
	}

	@Test
	public void adsFragmentShowsHidesAndRemovesAds() {
		AdsFragment ads = new AdsFragment();
		FragmentActivity a = host(ads);
		View area = a.findViewById(R.id.ocam_layout_ad_ll);
		// The remove button starts INVISIBLE. Clicking it turns off the shared ads flag and hides
		// the ad area.
		assertEquals(View.INVISIBLE, a.findViewById(R.id.remove_ads).getVisibility());
		ads.setVisibility(View.GONE);
		assertEquals(View.GONE, area.getVisibility());
		ads.setVisibility(View.VISIBLE);
		assertEquals(View.VISIBLE, area.getVisibility());
		a.findViewById(R.id.remove_ads).performClick();
		assertFalse(NVAppManager.getInstance().isShowAds());
		assertEquals(View.GONE, area.getVisibility());
		// NVAppManager.getInstance() is shared, so the ads flag is put back for later tests.
		NVAppManager.getInstance().setShowAds(true);
	}

	@Test
	public void camHelpFragmentSetsUpItsLayout() {
		FragmentActivity a = host(new CamHelpFragment(R.layout.cam_help_example, R.drawable.icon, 0,
				R.string.account_help, R.string.local_help));
		assertNotNull(a.findViewById(R.id.image).getBackground());
		assertEquals(a.getString(R.string.account_help), text(a, R.id.qrconfig_guide_paragraph1));
		assertEquals(a.getString(R.string.local_help), text(a, R.id.qrconfig_guide_paragraph2));
		// The second image's background is a looping AnimationDrawable that is already running,
		// and the flipper is flipping with an in-animation set.
		AnimationDrawable anim = (AnimationDrawable) a.findViewById(R.id.image_2).getBackground();
		assertTrue(anim.isRunning());
		assertFalse(anim.isOneShot());
		ViewFlipper flipper = (ViewFlipper) a.findViewById(R.id.flipper);
		assertTrue(flipper.isFlipping());
		assertNotNull(flipper.getInAnimation());
	}
}
