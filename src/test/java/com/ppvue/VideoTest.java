/*
 * Robolectric tests of the video screens. Each case drives the app from the guide screen into the
 * phone player, the tablet screen, the ring call, or the settings and time-zone screens. It checks
 * what plays through the text of the background video fragment, such as "Hall: live", "Hall:
 * replay from ..." or "Hall: released". start seeds phone-stored cameras and can log a user in
 * with Yard shared to them. follow builds whatever activity the app launched next, so each step
 * asserts the exact screen opened. setUp clears static app state, and tearDown restores the
 * default time zone that one test changes.
 */
package com.ppvue;

import static android.view.MotionEvent.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.melsatra.*;
import com.melsatra.activity.account.*;
import com.melsatra.activity.ring.RingCallActivity;
import com.melsatra.activity.video.*;
import com.melsatra.android.media.player.fragment.CamPlayFragment;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.*;
import com.melsatra.common.webapi.pojo.util.NVObjectMapperFactory;
import com.melsatra.manager.NVAppManager;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	/**
	 * Captured once at class load, so tearDown can undo whatever zone a test sets.
	 */
	private static final TimeZone ZONE = TimeZone.getDefault();
	/**
	 * A fixed instant used as replay start and ring time; tests compare it only through fmt, in
	 * the default zone.
	 */
	private static final long T = 1700000000000L;
	/**
	 * New nodes for each test instance; tests store Hall on the phone, and start shares Yard with
	 * the logged-in user. Both carry firmware 010005, while the door bell test builds its own node
	 * with a different serial and firmware.
	 */
	private final NVDeviceNode hall = node("0405000001", "Hall", "010005"), yard = node("0405000002", "Yard", "010005");

	@Before
	public void setUp() {
		TestApp.reset();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(ZONE);
	}

	private static NVDeviceNode node(String serial, String name, String firmware) {
		NVDeviceNode n = new NVDeviceNode();
		n.serialNumber = serial;
		n.deviceName = name;
		n.currentFirmware = firmware;
		// Every node starts at GMT+02:00, the zone the settings tests expect to see before any
		// change.
		n.timeZone = "GMT+02:00";
		return n;
	}

	/** Builds the activity the app started next, of class c. */
	private static <T extends Activity> ActivityController<T> follow(Class<T> c) {
		// getNextStartedActivity removes the intent it returns, so each call consumes one launch;
		// when nothing was started it gives null and the test fails on the next line.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		// Building with the app's own intent keeps the extras it put, such as account_mode.
		return Robolectric.buildActivity(c, i).setup();
	}

	/** Starts the app from the guide, cameras stored on the phone; a logged-in user has Yard shared. */
	private <T extends Activity> T start(String user, Class<T> c, NVDeviceNode... local) throws Exception {
		Guide02Activity guide = Robolectric.buildActivity(Guide02Activity.class).setup().get();
		// The phone-stored cameras are written as JSON under nv_local_devices/nodes before
		// startAppActivity, so the first screen lists them; with no cameras passed an empty array
		// is stored.
		guide.getSharedPreferences("nv_local_devices", 0).edit()
				.putString("nodes", NVObjectMapperFactory.getObjectMapper().writeValueAsString(local)).commit();
		if (user != null) {
			TestApp.login(guide, user);
			NVRestFactory.getServer().shareDevice(user, yard);
		}
		// The flag picks login or local mode, and follow then checks that the screen launched is
		// of class c.
		NetViewApp.startAppActivity(user != null, guide);
		return follow(c).get();
	}

	private static void tapRow(Activity main, int list, int row) {
		ListView lv = main.findViewById(list);
		// Rows are filled by worker threads, so wait until the row exists. In these lists row 0
		// holds no camera: the first camera is row 1 and the second row 2.
		TestApp.until(() -> lv.getChildCount() > row);
		// performItemClick calls the list's item listener directly, with no touch dispatch.
		lv.performItemClick(lv.getChildAt(row), row, 0);
	}

	/** My cameras (phone, local mode): taps the camera, opens the player. */
	private ActivityController<PhoneVideoActivity> ownVideo(NVDeviceNode cam) throws Exception {
		tapRow(start(null, NetViewActivity.class, cam), R.id.mycam_listview_id, 1);
		return follow(PhoneVideoActivity.class);
	}

	private static String video() {
		return ((TextView) NetViewApp.nvApp.getBackgroundVideo().getView()).getText().toString();
	}

	private static String fmt(Object time) {
		// Formats in the JVM default zone at call time, the same zone the player's text is
		// compared in.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static boolean checked(Activity a, int id) {
		return ((CompoundButton) a.findViewById(id)).isChecked();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// A click may post work to the main looper, so that work runs before the caller asserts.
		idle();
	}

	private static void idle() {
		// Runs only tasks already due; the looper clock stays put, unlike idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void fling(View v, float dx) {
		// Down, move and up over 20 ms along y=100. For example fling(v, -300) goes x 400, 250,
		// 100, a leftward swipe that shows the next page, and +300 goes back.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(obtain(t, t, ACTION_DOWN, 400, 100, 0));
		v.dispatchTouchEvent(obtain(t, t + 10, ACTION_MOVE, 400 + dx / 2, 100, 0));
		v.dispatchTouchEvent(obtain(t, t + 20, ACTION_UP, 400 + dx, 100, 0));
	}

	@Test
	public void ownCameraPlaysFlipsPagesReplaysAndBackCloses() throws Exception {
		PhoneVideoActivity v = ownVideo(hall).get();
		assertEquals("Hall: live", video());
		// Own cameras show settings; the friend's Yard test expects INVISIBLE here.
		assertEquals(VISIBLE, shown(v, R.id.ocam_setting_id));
		ViewFlipper pages = v.findViewById(R.id.ocam_scroll_vf);
		click(v, R.id.triangle_right_id);
		assertEquals(1, pages.getDisplayedChild());
		click(v, R.id.triangle_left_id);
		assertEquals(0, pages.getDisplayedChild());
		fling(pages, -300);
		assertEquals(1, pages.getDisplayedChild());
		fling(pages, 300);
		assertEquals(0, pages.getDisplayedChild());
		// a picked time later than now is that time yesterday
		Calendar at = Calendar.getInstance();
		// The time is two hours ahead with seconds zeroed, because the picker sets only hour and
		// minute.
		at.add(Calendar.HOUR_OF_DAY, 2);
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		click(v, R.id.ocam_replay_button_id);
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Moving at back a day matches the app's rule. At 10:15 the pick 12:15 plays from 12:15
		// yesterday. At 23:15 the pick is 01:15, which is tomorrow in at, and the app gives 01:15
		// today, already past; at minus a day is that same instant.
		at.add(Calendar.DAY_OF_MONTH, -1);
		assertEquals("Hall: replay from " + fmt(at.getTime()), video());
		click(v, R.id.ocam_live_button_id);
		assertEquals("Hall: live", video());
		// The fragment is kept because after back the app no longer holds it, yet its view still
		// shows the released text.
		CamPlayFragment cam = NetViewApp.nvApp.getBackgroundVideo();
		// A door-bell node is set only to show that back clears it.
		NVAppManager.getInstance().setCurrentDoorBellNode(hall, null);
		click(v, R.id.ocam_back_id);
		assertTrue(v.isFinishing());
		assertEquals("Hall: released", ((TextView) cam.getView()).getText().toString());
		assertNull(NetViewApp.nvApp.getBackgroundVideo());
		assertNull(NVAppManager.getInstance().getCurrentDoorBellNode());
	}

	@Test
	public void landscapeHidesRowsThenControlsAndHomeKeyCloses() throws Exception {
		ActivityController<PhoneVideoActivity> c = ownVideo(hall);
		PhoneVideoActivity v = c.get();
		// The same instance v is checked afterwards, so the activity must handle the configuration
		// change itself rather than be recreated.
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		for (int id : new int[] {R.id.ocam_title_ll, R.id.ocam_info_ll, R.id.ocam_scroll_vf, R.id.ocam_layout_ad_ll}) {
			assertEquals(GONE, shown(v, id));
		}
		View bar = v.getSupportFragmentManager().findFragmentById(R.id.camra_player_control).getView();
		assertEquals(VISIBLE, bar.getVisibility());
		click(v, R.id.control_replay_tv);
		// Replay is disabled once pressed.
		assertFalse(v.findViewById(R.id.control_replay_tv).isEnabled());
		// idleFor moves the looper clock 3 s forward, which is what lets the control bar's delayed
		// hide run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(GONE, bar.getVisibility());
		RuntimeEnvironment.setQualifiers("+port");
		c.configurationChange();
		assertEquals(VISIBLE, shown(v, R.id.ocam_title_ll));
		// The system reports the home key as ACTION_CLOSE_SYSTEM_DIALOGS with reason homekey; the
		// activity's receiver must finish and release the player.
		v.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle();
		assertTrue(v.isFinishing());
		assertNull(NetViewApp.nvApp.getBackgroundVideo());
	}

	@Test
	public void friendsCameraHasNoSettingsSecondPageReplayOrFling() throws Exception {
		// ann has no cameras of her own, so row 1 of the friends list is Yard, shared by start.
		tapRow(start("ann", NetViewActivity.class), R.id.myview_listview_id, 1);
		PhoneVideoActivity v = follow(PhoneVideoActivity.class).get();
		assertEquals("Yard: live", video());
		assertEquals(INVISIBLE, shown(v, R.id.ocam_setting_id));
		for (int id : new int[] {R.id.pageTwo, R.id.triangle_right_id, R.id.play_rg}) {
			assertEquals(GONE, shown(v, id));
		}
		ViewFlipper pages = v.findViewById(R.id.ocam_scroll_vf);
		fling(pages, -300);
		// The swipe that turns an own camera's flipper to page 1 leaves this one on page 0.
		assertEquals(0, pages.getDisplayedChild());
	}

	@Test
	public void replayStartOpensAtThatTime() throws Exception {
		Activity main = start(null, NetViewActivity.class, hall);
		tapRow(main, R.id.mycam_listview_id, 1);
		// The launch made by the row tap is discarded, so follow below takes the replay launch
		// instead.
		shadowOf(main).getNextStartedActivity();
		PhoneVideoActivity.startActivityForReplay(main, T);
		PhoneVideoActivity v = follow(PhoneVideoActivity.class).get();
		// The replay text can appear only after background work posts back, so wait for it instead
		// of one idle.
		TestApp.until(() -> video().contains("replay"));
		assertEquals("Hall: replay from " + fmt(T), video());
		assertTrue(checked(v, R.id.ocam_replay_button_id));
		// No time picker opens, since the start time came with the launch.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void doorBellHidesReplayAsksCalibrationAndAnsweredRingPlays() throws Exception {
		NVDeviceNode door = node("0109000001", "Door", "010109");
		PhoneVideoActivity own = ownVideo(door).get();
		assertEquals(GONE, shown(own, R.id.play_rg));
		// Opening one's own door bell asks about calibration in an alert dialog.
		assertEquals(own.getString(R.string.video_standardization_ask), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(own, R.id.ocam_back_id);
		NVDeviceEvent.ParamDoorBellV2 ring = new NVDeviceEvent.ParamDoorBellV2();
		ring.time = T;
		// The ring event's time sets what plays after answering: "Door: ring at" plus fmt(T).
		NVAppManager.getInstance().setCurrentDoorBellNode(door, ring);
		RingCallActivity.startRingCallActivity(RuntimeEnvironment.getApplication());
		RingCallActivity call = follow(RingCallActivity.class).get();
		assertEquals("Door", text(call, R.id.ring_device_tv));
		click(call, R.id.ring_answer_btn);
		PhoneVideoActivity v = follow(PhoneVideoActivity.class).get();
		TestApp.until(() -> video().equals("Door: ring at " + fmt(T)));
		assertEquals(INVISIBLE, shown(v, R.id.ocam_setting_id));
		// A second ring comes while the player is open; hanging up must finish the call and launch
		// nothing.
		RingCallActivity.startRingCallActivity(v);
		call = follow(RingCallActivity.class).get();
		click(call, R.id.ring_hangup_btn);
		assertTrue(call.isFinishing());
		assertNull(shadowOf(call).getNextStartedActivity());
	}

	@Test
	public void settingsKeepStreamAndTimeZoneSyncsAndPicksZone() throws Exception {
		// Kolkata is UTC+5:30, a half-hour zone, which the auto-sync check below needs; tearDown
		// restores the default.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		ActivityController<PhoneVideoActivity> c = ownVideo(hall);
		CamPlayFragment cam = NetViewApp.nvApp.getBackgroundVideo();
		click(c.get(), R.id.ocam_setting_id);
		// Pausing the player while settings opens keeps its stream: the text stays live.
		c.pause();
		assertEquals("Hall: live", video());
		ActivityController<MySmartDeviceSettingActivity> s = follow(MySmartDeviceSettingActivity.class);
		assertEquals("Hall", text(s.get(), R.id.setting_name_tv));
		assertEquals("GMT+02:00", text(s.get(), R.id.setting_zone_tv));
		click(s.get(), R.id.setting_time_zone_ll);
		TimeZoneActivity tz = follow(TimeZoneActivity.class).get();
		assertEquals("GMT+02:00", text(tz, R.id.time_zone_tv02));
		assertFalse(checked(tz, R.id.zone_cb));
		// auto-sync sends the phone's whole-hour zone (+5:30 -> 5)
		click(tz, R.id.zone_cb);
		assertEquals(5, cam.timeZone);
		assertTrue(cam.autoSyncTime);
		assertTrue(NVAppManager.getInstance().getCurrentDeviceNode().autoSyncTime);
		assertEquals("GMT+05:00", text(tz, R.id.time_zone_tv02));
		click(tz, R.id.setting_timezone_rl);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		// Item 15 shows as GMT+03:00 per the checks below; confirming it sets that zone and
		// switches auto-sync off.
		pick.getListView().performItemClick(null, 15, 0);
		pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(3, cam.timeZone);
		assertFalse(cam.autoSyncTime);
		assertFalse(checked(tz, R.id.zone_cb));
		assertFalse(pick.isShowing());
		assertEquals("GMT+03:00", text(tz, R.id.time_zone_tv02));
		// Pausing and resuming the settings screen shows it reads the zone again on resume.
		s.pause().resume();
		assertEquals("GMT+03:00", text(s.get(), R.id.setting_zone_tv));
		// the stream is kept for one pause only; once released, replay falls back to live
		c.resume().pause().resume();
		assertEquals("Hall: released", video());
		click(c.get(), R.id.ocam_replay_button_id);
		assertTrue(checked(c.get(), R.id.ocam_live_button_id));
		assertEquals("Hall: live", video());
	}

	@Test
	public void timeZoneErrorFromCameraShowsWarning() throws Exception {
		ActivityController<PhoneVideoActivity> c = ownVideo(hall);
		c.pause().resume();
		click(c.get(), R.id.ocam_setting_id);
		click(follow(MySmartDeviceSettingActivity.class).get(), R.id.setting_time_zone_ll);
		TimeZoneActivity tz = follow(TimeZoneActivity.class).get();
		click(tz, R.id.zone_cb);
		// The switch reports the camera error in an alert rather than changing the zone text.
		assertEquals("The camera is not connected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// with no player (the app started again on this screen) the switch still works and sends nothing
		NetViewApp.nvApp.setBackgroundVideo(null);
		click(tz, R.id.zone_cb);
		// With no player, the switch leaves the node's autoSyncTime off.
		assertFalse(NVAppManager.getInstance().getCurrentDeviceNode().autoSyncTime);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletLocalModePlaysSelectedDeviceOpensMenusAndLogin() throws Exception {
		// sw600dp makes the app open the tablet screen instead of NetViewActivity; two cameras on
		// the phone and no user.
		PadVideoActivity pad = start(null, PadVideoActivity.class, hall, node("0711000001", "Gate", "010005"));
		// Local mode has one page; login mode has four, as the next test checks.
		assertEquals(1, ((ViewPager) pad.findViewById(R.id.view_pager)).getAdapter().getCount());
		assertEquals("Nearby devices", text(pad, R.id.mycam_list));
		assertEquals(GONE, shown(pad, R.id.alarm_rb));
		assertEquals("Log in", text(pad, R.id.login_tv));
		tapRow(pad, R.id.mycam_listview_id, 1);
		assertEquals("Hall: live", video());
		assertEquals("Hall", text(pad, R.id.video_name_tv));
		assertEquals("Hall", text(pad, R.id.setting_name_tv));
		assertEquals(VISIBLE, shown(pad, R.id.radio_group_live_replay));
		// Selecting Gate at row 2 switches playback and hides the live/replay group that Hall
		// showed.
		tapRow(pad, R.id.mycam_listview_id, 2);
		assertEquals("Gate: live", video());
		assertEquals(GONE, shown(pad, R.id.radio_group_live_replay));
		assertTrue(pad.findViewById(R.id.to_login).isShown() && pad.findViewById(R.id.to_reqister).isShown());
		click(pad, R.id.to_login);
		// Leaving for login releases the camera that was playing.
		assertEquals("Gate: released", video());
		// to_login launches AccountActivity with account_mode 12, and to_reqister with 13.
		assertEquals(12, follow(AccountActivity.class).get().getIntent().getIntExtra("account_mode", 0));
		click(pad, R.id.to_reqister);
		assertEquals(13, follow(AccountActivity.class).get().getIntent().getIntExtra("account_mode", 0));
		// The panels are the parents of these fragments' containers; opening settings hides the
		// more panel.
		View left = (View) pad.findViewById(R.id.more_fragment).getParent();
		View right = (View) pad.findViewById(R.id.camra_seting).getParent();
		click(pad, R.id.more_cb);
		assertEquals(VISIBLE, left.getVisibility());
		click(pad, R.id.setting_tv_cb);
		assertEquals(VISIBLE, right.getVisibility());
		assertEquals(GONE, left.getVisibility());
		click(pad, R.id.setting_back_tv);
		assertEquals(GONE, right.getVisibility());
		// In local mode login_tv opens the account screen; in login mode it reads Add and opens
		// AddCameraStep0Activity.
		click(pad, R.id.login_tv);
		follow(AccountActivity.class);
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletLoginModeHasFourPagesHidesReplayForFriendsOpensAddCamera() throws Exception {
		PadVideoActivity pad = start("ann", PadVideoActivity.class);
		ViewPager pager = pad.findViewById(R.id.view_pager);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Add", text(pad, R.id.login_tv));
		// The login and register buttons are not in the login-mode layout at all.
		assertNull(pad.findViewById(R.id.to_login));
		click(pad, R.id.friendcam_list);
		// Tapping the friends header turns the pager to page 1.
		assertEquals(1, pager.getCurrentItem());
		tapRow(pad, R.id.myview_listview_id, 1);
		assertEquals("Yard: live", video());
		// The live/replay group and settings stay INVISIBLE for a friend's camera.
		assertEquals(INVISIBLE, shown(pad, R.id.radio_group_live_replay));
		assertEquals(INVISIBLE, shown(pad, R.id.setting_tv_cb));
		click(pad, R.id.login_tv);
		follow(AddCameraStep0Activity.class);
	}
}
