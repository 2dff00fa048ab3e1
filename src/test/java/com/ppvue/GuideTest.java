/*
 * Robolectric tests of app start and of the two guide screens. App start is checked to delete this
 * phone's push registration and to install a crash handler that writes crash.log before passing
 * the error on. The welcome pager's timer and leave button are tested, along with the guide
 * buttons that show a tips dialog the first time and go on after that, and local mode on a tablet.
 * The helpers take the next intent an activity started, check its target, build that dialog
 * activity from it and read the dialog's first text view.
 */
package com.ppvue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.NVDialogActivity;
import com.melsatra.NVTipsDialogActivity;
import com.melsatra.NetViewActivity;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.activity.account.Guide01Activity;
import com.melsatra.activity.account.Guide02Activity;
import com.melsatra.activity.video.PadVideoActivity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserPNSInfoV3Request;
import com.melsatra.common.webapi.pojo.NVPushPlatform;

import java.io.File;
import java.nio.file.Files;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	@Before
	public void setUp() {
		TestApp.reset();
	}

	@Test
	public void appStartDeletesPushInfoAndLogsCrashes() throws Exception {
		NetViewApp app = (NetViewApp) RuntimeEnvironment.getApplication();
		// The Robolectric application is the app itself, and the static nvApp points to that same
		// instance.
		assertSame(app, NetViewApp.nvApp);
		// The start has run before any test code: seed this phone's push info, then start again.
		final String udid = NVBusinessUtilA.getUDID(app);
		// The info is stored under this phone's UDID, so the second onCreate has a registration to
		// delete. That deletion is the only way the null check below can become true.
		NVRestAPICreateUserPNSInfoV3Request info = new NVRestAPICreateUserPNSInfoV3Request();
		info.udid = udid;
		info.platform = NVPushPlatform.JPUSH;
		NVRestFactory.getRestClient().createUserPNSInfoV4(info);
		// onCreate replaces the process-wide default handler. The old handler is kept so the
		// finally block can restore it for other tests.
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] handedOn = new Throwable[1];
		// This handler is set before onCreate, so the app's handler finds it as the handler to
		// pass errors on to. handedOn records what reaches it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
		try {
			app.onCreate();
			// The check goes through TestApp.until rather than a plain assert, so the deletion
			// does not have to be finished when onCreate returns.
			TestApp.until(() -> NVRestFactory.getServer().getPnsInfo(udid) == null);
			RuntimeException boom = new RuntimeException("boom");
			// The handler is called directly instead of throwing, so the test thread survives
			// while the chain to handedOn is checked.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			assertSame(boom, handedOn[0]);
			assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath())).contains("boom"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	@Test
	public void welcomePageTurnsEvery5sAndLeaves() throws Exception {
		ActivityController<Guide01Activity> c = Robolectric.buildActivity(Guide01Activity.class);
		final TimerTask[] tick = new TimerTask[1];
		final long[] times = new long[2];
		java.lang.reflect.Field timer = Guide01Activity.class.getDeclaredField("timer");
		timer.setAccessible(true);
		// This Timer never schedules anything. It only records the task and its delay and period,
		// so the test can fire one tick by hand.
		timer.set(c.get(), new Timer() {
			@Override
			public void schedule(TimerTask task, long delay, long period) {
				tick[0] = task;
				times[0] = delay;
				times[1] = period;
			}
		});
		Guide01Activity g1 = c.setup().get();
		ViewPager pager = (ViewPager) g1.findViewById(R.id.wel_viewpager);
		assertEquals(g1.getString(R.string.guide_welcome2), ((TextView) pager.getChildAt(0)).getText().toString());
		assertEquals(5000, times[0]);
		assertEquals(5000, times[1]);
		// One manual tick replaces five seconds of waiting. The asserts pin the item and the
		// second dot's chosen drawable that result from it.
		tick[0].run();
		assertEquals(0, pager.getCurrentItem());
		ImageView dot = (ImageView) g1.findViewById(R.id.wel_dot2_iv);
		assertEquals(R.drawable.page_chose_dot, shadowOf(dot.getDrawable()).getCreatedFromResId());
		g1.findViewById(R.id.leve_btn).performClick();
		assertEquals(Guide02Activity.class.getName(), shadowOf(g1).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void guideButtonsShowTipsOnceThenGoOn() {
		// g1 is built only to check at the end that going on to the main screen finishes both
		// guide screens.
		Guide01Activity g1 = Robolectric.buildActivity(Guide01Activity.class).setup().get();
		Guide02Activity g2 = Robolectric.buildActivity(Guide02Activity.class).setup().get();
		g2.findViewById(R.id.account_btn).performClick();
		// The first click on the account button only shows the account help tips. okTips confirms
		// them, and only the second click starts AccountActivity.
		okTips(g2, R.string.account_help);
		g2.findViewById(R.id.account_btn).performClick();
		// The intent that g2 started is used to build the account screen. The screen it opens
		// shows the login button text.
		Activity account = Robolectric.buildActivity(AccountActivity.class, next(g2, AccountActivity.class)).setup().get();
		assertEquals(g2.getString(R.string.login_login_str), ((TextView) account.findViewById(R.id.requst_btn)).getText());
		// The help links open a plain NVDialogActivity with the same help strings the tips dialogs
		// use.
		g2.findViewById(R.id.account_help_tv).performClick();
		assertEquals(g2.getString(R.string.account_help), dialogText(g2));
		g2.findViewById(R.id.local_help_tv).performClick();
		assertEquals(g2.getString(R.string.local_help), dialogText(g2));
		// The local button behaves like the account button: tips first, then NetViewActivity on
		// the second click.
		g2.findViewById(R.id.local_btn).performClick();
		okTips(g2, R.string.local_help);
		g2.findViewById(R.id.local_btn).performClick();
		next(g2, NetViewActivity.class);
		assertTrue(g1.isFinishing() && g2.isFinishing());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void localModeOnTabletOpensPadVideo() {
		// Clearing isFirestLocal skips the first-time tips. With the sw600dp qualifier, the click
		// goes straight to PadVideoActivity instead of NetViewActivity.
		Guide02Activity.isFirestLocal = false;
		Guide02Activity g2 = Robolectric.buildActivity(Guide02Activity.class).setup().get();
		g2.findViewById(R.id.local_btn).performClick();
		next(g2, PadVideoActivity.class);
	}

	private static Intent next(Activity from, Class<?> expected) {
		// getNextStartedActivity removes the intent it returns. Each call therefore checks the
		// next start in order, and the returned intent can be used to build that activity.
		Intent it = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), it.getComponent().getClassName());
		return it;
	}

	/** The text a dialog screen shows (its first text view). */
	private static String text(Activity a) {
		// The first child of android.R.id.content is the dialog's root view. If that root is a
		// group, its first child is taken as the text view.
		View v = ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) (v instanceof ViewGroup ? ((ViewGroup) v).getChildAt(0) : v)).getText().toString();
	}

	private static String dialogText(Activity from) {
		return text(Robolectric.buildActivity(NVDialogActivity.class, next(from, NVDialogActivity.class)).setup().get());
	}

	private static void okTips(Activity from, int text) {
		// The tips activity is built from the intent that from started. The test checks that it
		// shows the expected string and finishes once OK is pressed.
		Activity tips = Robolectric.buildActivity(NVTipsDialogActivity.class, next(from, NVTipsDialogActivity.class)).setup().get();
		assertEquals(tips.getString(text), text(tips));
		tips.findViewById(R.id.tips_ok_btn).performClick();
		assertTrue(tips.isFinishing());
	}
}
