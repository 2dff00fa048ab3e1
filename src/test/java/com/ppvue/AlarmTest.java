/*
 * Tests the alarm list, the event list behind each alarm and the time-album tab and player on
 * NetViewActivity, against the server NVRestFactory provides and S3Server, which holds the images
 * under their keys. setUp logs in alice and gives her camera 1, named Door; each test then adds
 * alarms, events or albums on the server before the tab is opened, so the first fetch finds them.
 * Lists are driven as a user would: tab() opens the main screen and picks a tab, pull() drags at a
 * list edge to refresh or load more, click() and row() work by list position. Rows come back from
 * the server later, so counts are awaited with TestApp.until, and a few steps run while holding
 * the server's lock so that an in-between state such as a loading bar can be seen.
 */
package com.ppvue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melsatra.AlarmHelpActivity;
import com.melsatra.NetViewActivity;
import com.melsatra.TimeAlbumShowActivity;
import com.melsatra.VideoListActivity;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.NVCloudServer;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.NVTimeAlbum;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVTimeAlbumManager;
import com.melsatra.view.LoadingRelativeLayout;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * All alarms, events and albums use DAY, so the dates shown in rows can be compared with it.
	 */
	private static final String USER = "alice", DAY = "2024-05-01";
	private Activity start;
	private NetViewActivity main;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
		// Image keys used by alarms, events and albums are fetched from this store.
		S3Server.start();
		// The alarm tab checks external storage; alarmTabNoticesEmptyListAndErrors sets it to
		// removed to get the warning.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start = Robolectric.buildActivity(Activity.class).setup().get();
		// Logs in on a plain activity, which then serves as the screen tab() starts the main
		// screen from.
		TestApp.login(start, USER);
		NVDeviceNode cam = new NVDeviceNode();
		cam.deviceID = 1;
		cam.serialNumber = "0301";
		cam.deviceName = "Door";
		cam.currentFirmware = "0109230925";
		// Camera 1 is the one alarms and events point at, so its name Door is what alarm rows
		// show.
		server().addOwnedDevice(USER, cam);
	}

	private static NVCloudServer server() {
		return NVRestFactory.getServer();
	}

	/**
	 * cameraID ties the alarm to an owned device; an id no device has makes the alarm untappable.
	 * A null key gives an alarm with no image.
	 */
	private static void alarm(long id, long camera, String key) {
		NVDeviceAlarmInfo a = new NVDeviceAlarmInfo();
		a.alarmID = id;
		a.cameraID = camera;
		a.date = DAY;
		a.imageKey = key;
		server().addAlarm(USER, a);
	}

	private static String png(String key) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 2x2 bitmap encoded as PNG is enough for an ImageView to get a drawable once the
		// download is done.
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		S3Server.put(key, out.toByteArray());
		// Returns the key so a call can be used inline as the image key of an alarm, event or
		// album.
		return key;
	}

	/** Opens the main screen as a login does and shows the tab of the radio button. */
	private void tab(int radio) {
		// true is login mode, so the main screen gets all its tabs; the intent it starts is built
		// right away.
		NetViewApp.startAppActivity(true, start);
		main = Robolectric.buildActivity(NetViewActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
		((RadioButton) main.findViewById(radio)).performClick();
		// Runs the tasks the tab switch posted, so the tab has started loading.
		idle();
	}

	/** The alarm tab's own views (other tabs hold views with the same ids). */
	private View alarmTab() {
		tab(R.id.radio_button2);
		// The grandparent of the alarm tab's loading layout is that tab's root, so findViewById on
		// it returns the alarm tab's more_btn and title button, not another tab's.
		return (View) main.findViewById(R.id.progres_ll_3).getParent().getParent();
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null when no alert was shown at all.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/** Runs the main looper a frame ahead, so that a pending layout is done. */
	private static void frame() {
		// 50 ms moves the clock past the next frame, so a pending layout is done and the list has
		// children.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	private static View row(ListView l, int position) {
		frame();
		// getChildAt counts only laid-out rows, so the position is shifted by the first visible
		// one; position 5 with position 3 at the top is child 2.
		return l.getChildAt(position - l.getFirstVisiblePosition());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void click(ListView l, int position) {
		// Clicks with item id 0; the screens under test go by the position.
		l.performItemClick(row(l, position), position, 0);
		idle();
	}

	/** A finger drag on the pull-to-refresh list: down at its top, or up at its bottom. */
	private static void pull(Activity a, int id, boolean down) {
		ListView l = list(a, id);
		frame();
		// Scrolls in 100-pixel steps until the list is at the top (for a pull down) or the bottom
		// (for a pull up), since a drag only refreshes or loads more at that edge.
		while (l.canScrollList(down ? -1 : 1)) {
			l.scrollListBy(down ? -100 : 100);
		}
		View v = a.findViewById(id);
		// Down drags from y 20 to 300, up drags from 300 to 20: 280 pixels either way.
		float from = down ? 20 : 300, to = down ? 300 : 20;
		// Down, move and up are sent to the pull-to-refresh wrapper, not the inner ListView, so
		// the wrapper sees the whole drag.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, from, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, to, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, to, 0));
		idle();
	}

	@Test
	public void alarmTabListsAlarmsAndFetchesAgain() throws Exception {
		alarm(1, 1, png("alarm/1.png"));
		View tab = alarmTab();
		ListView l = list(main, R.id.movelist_listview_id);
		// Two rows means one alarm plus the list's extra first row, which is why alarms start at
		// position 1.
		TestApp.until(() -> l.getCount() == 2);
		assertEquals("Door", text(row(l, 1), R.id.alarm_name_tv));
		assertEquals(DAY, text(row(l, 1), R.id.alarm_date_tv));
		// The cover is downloaded after the row appears, so the test waits for a drawable.
		TestApp.until(() -> ((ImageView) row(l, 1).findViewById(R.id.alarm_cover_iv)).getDrawable() != null);
		// Child 0 of the loading layout is the bar shown while a fetch runs.
		View bar = ((LoadingRelativeLayout) main.findViewById(R.id.progres_ll_3)).getChildAt(0);
		alarm(2, 1, null);
		// Done while holding the server's lock, so the bar is checked before the fetch that brings
		// alarm 2 is answered.
		synchronized (server()) {
			tab.findViewById(R.id.more_btn).performClick();
			idle();
			assertEquals(View.VISIBLE, bar.getVisibility());
		}
		// Once the fetch is answered there are three rows and the bar is gone again.
		TestApp.until(() -> l.getCount() == 3);
		assertEquals(View.GONE, bar.getVisibility());
		alarm(3, 1, null);
		// A pull down refreshes the list and brings in alarm 3, added after the last fetch.
		pull(main, R.id.movelist_listview_id, true);
		TestApp.until(() -> l.getCount() == 4);
		// The title button on the alarm tab opens the alarm help screen.
		tab.findViewById(R.id.navbar_next_button_tv).performClick();
		assertEquals(AlarmHelpActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void alarmTabNoticesEmptyListAndErrors() {
		// Storage is set to removed before the tab opens, so the first message seen is the
		// unmounted warning.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		View tab = alarmTab();
		assertEquals(main.getString(R.string.error_sd_unmounted_str), message());
		LoadingRelativeLayout loading = (LoadingRelativeLayout) main.findViewById(R.id.progres_ll_3);
		// Child 1 of the loading layout is the text shown when nothing was loaded; it shows the
		// no-data string.
		TestApp.until(() -> loading.getChildAt(1).isShown());
		assertEquals(main.getString(R.string.no_data), ((TextView) loading.getChildAt(1)).getText().toString());
		// Without a credential the next fetch fails, and the alarm tab reports it as a plain
		// message.
		NVRestFactory.getKeyManager().clearUserCredential();
		tab.findViewById(R.id.more_btn).performClick();
		// the time-album tab warns with a title; the alarm tab's error has none
		TestApp.until(() -> "Please log in first.".equals(message())
				&& TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void alarmTapOpensItsEventsUnlessCameraUnknown() {
		NVDeviceNode cam = new NVDeviceNode();
		cam.deviceID = 3;
		cam.serialNumber = "0302";
		// This camera has no name, and the existing comment notes its firmware string.
		cam.currentFirmware = "010923"; // no version digits
		server().addOwnedDevice(USER, cam);
		// Alarm 1 points at camera 9, which nobody owns; alarms 2 and 3 point at cameras 1 and 3.
		alarm(1, 9, null);
		alarm(2, 1, null);
		alarm(3, 3, null);
		tab(R.id.radio_button2);
		ListView l = list(main, R.id.movelist_listview_id);
		TestApp.until(() -> l.getCount() == 4);
		// Tapping the alarm for the unknown camera starts nothing.
		click(l, 1);
		assertNull(shadowOf(main).getNextStartedActivity());
		click(l, 2);
		// Tapping an alarm of an owned camera makes it the current alarm before the event list
		// opens, even for camera 3, which has no name.
		assertEquals(2, NVAlarmManager.getNVAlarmManager().getCurrAlarmInfo().alarmID);
		assertEquals(VideoListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(l, 3);
		assertEquals(3, NVAlarmManager.getNVAlarmManager().getCurrAlarmInfo().alarmID);
		assertEquals(VideoListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void longPressDeletesTheAlarm() throws Exception {
		alarm(1, 1, null);
		alarm(2, 1, null);
		tab(R.id.radio_button2);
		ListView l = list(main, R.id.movelist_listview_id);
		// Two alarms plus the extra row.
		TestApp.until(() -> l.getCount() == 3);
		alarm(3, 1, null);
		synchronized (server()) { // the refresh answers while the delete question is open
			pull(main, R.id.movelist_listview_id, true);
			// Long-press on alarm 2 while the refresh that adds alarm 3 is still unanswered, so
			// the list changes under the open question.
			row(l, 2).performLongClick();
			idle();
		}
		TestApp.until(() -> l.getCount() == 4);
		// Confirming still deletes alarm 2, the one pressed, even though the list was refreshed in
		// between.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.until(() -> l.getCount() == 3);
		assertEquals(1, NVRestFactory.getRestClient().getAlarmInfos().get(0).alarmID);
		// Only alarms 1 and 3 are left on the server, in that order.
		assertEquals(2, NVRestFactory.getRestClient().getAlarmInfos().size());
	}

	/** n events of the camera on DAY, one a minute from 08:00 (ids 0 to n-1); then taps its alarm and opens its events. */
	private ActivityController<VideoListActivity> events(int n) throws Exception {
		// Parsed in the default time zone, so the same zone formats the times the rows show.
		long t0 = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(DAY + " 08:00").getTime();
		for (int i = 0; i < n; i++) {
			NVDeviceEvent e = new NVDeviceEvent();
			e.eventID = i;
			e.deviceID = 1;
			// Event i is i minutes after 08:00; event 24 falls at 08:24, and only it has an image.
			e.time = t0 + i * 60000L;
			e.imageKey = i == 24 ? png("event/24.png") : null;
			server().addEvent(USER, e);
		}
		alarm(1, 1, null);
		tab(R.id.radio_button2);
		ListView al = list(main, R.id.movelist_listview_id);
		// One alarm plus the extra row; tapping position 1 opens that alarm's events.
		TestApp.until(() -> al.getCount() == 2);
		click(al, 1);
		// Returns the controller after setup, so a test can later pause, stop and destroy the
		// screen.
		return Robolectric.buildActivity(VideoListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	@Test
	public void eventListPagesAndEdits() throws Exception {
		// Without an alarm tapped first, the event screen finishes at once.
		assertTrue(Robolectric.buildActivity(VideoListActivity.class).setup().get().isFinishing());
		ActivityController<VideoListActivity> c = events(25);
		VideoListActivity v = c.get();
		ListView l = list(v, R.id.m_listview);
		// 21 rows are 20 events plus the extra row; the first is event 24 at 08:24:00, so the
		// newest event comes first and a page holds 20.
		TestApp.until(() -> l.getCount() == 21);
		assertEquals(DAY + " 08:24:00", text(row(l, 1), R.id.event_time_tv));
		TestApp.until(() -> ((ImageView) row(l, 1).findViewById(R.id.event_image_iv)).getDrawable() != null);
		// A pull up at the bottom loads the other five events: 25 plus the extra row gives 26.
		pull(v, R.id.m_listview, false);
		TestApp.until(() -> l.getCount() == 26);
		// Edit mode shows the delete bar and turns the title button into select all.
		v.findViewById(R.id.edit_tv).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.del_ll).getVisibility());
		assertEquals(v.getString(R.string.all_select), text(v.getWindow().getDecorView(), R.id.navbar_next_button_tv));
		Dialog shown = ShadowDialog.getLatestDialog();
		pull(v, R.id.m_listview, true);
		// In edit mode a pull down shows no new dialog.
		assertSame(shown, ShadowDialog.getLatestDialog());
		v.findViewById(R.id.edit_tv).performClick();
		assertEquals(View.GONE, v.findViewById(R.id.del_ll).getVisibility());
		assertEquals(v.getString(R.string.navbar_button_edit_str), text(v.getWindow().getDecorView(), R.id.edit_tv));
		// After leaving edit mode, a pull down reloads the first page only, so the count drops
		// back to 21.
		pull(v, R.id.m_listview, true);
		TestApp.until(() -> l.getCount() == 21);
		c.pause().stop().destroy();
		// After destroy the list holds only its extra row.
		assertEquals(1, l.getCount());
	}

	@Test
	public void eventsCheckedOrAllAreDeletedAndDoneCloses() throws Exception {
		VideoListActivity v = events(3).get();
		ListView l = list(v, R.id.m_listview);
		// Three events plus the extra row, newest first: rows 1 to 3 are events 2, 1 and 0.
		TestApp.until(() -> l.getCount() == 4);
		v.findViewById(R.id.edit_tv).performClick();
		row(l, 1).findViewById(R.id.event_cb).performClick();
		// Rows 1 and 3 are checked, so events 2 and 0 are deleted and event 1 at 08:01 is left.
		row(l, 3).findViewById(R.id.event_cb).performClick();
		v.findViewById(R.id.del_btn).performClick();
		TestApp.until(() -> l.getCount() == 2);
		// A finished delete also leaves edit mode.
		assertEquals(View.GONE, v.findViewById(R.id.del_ll).getVisibility());
		assertEquals(DAY + " 08:01:00", text(row(l, 1), R.id.event_time_tv));
		assertEquals(1, NVRestFactory.getRestClient().getDeviceEvents(1, DAY, 0, 9).get(0).eventID);
		assertEquals(1, NVRestFactory.getRestClient().getDeviceEvents(1, DAY, 0, 9).size());

		v.findViewById(R.id.edit_tv).performClick();
		Dialog before = ShadowDialog.getLatestDialog();
		// No new dialog shows that nothing was sent.
		v.findViewById(R.id.del_btn).performClick(); // nothing checked: nothing sent
		idle();
		assertSame(before, ShadowDialog.getLatestDialog());
		// In edit mode the title button selects every event, so the next delete removes them all.
		v.findViewById(R.id.navbar_next_button_tv).performClick();
		v.findViewById(R.id.del_btn).performClick();
		TestApp.until(() -> l.getCount() == 1);
		assertTrue(NVRestFactory.getRestClient().getDeviceEvents(1, DAY, 0, 9).isEmpty());
		// Out of edit mode the same title button closes the screen.
		v.findViewById(R.id.navbar_next_button_tv).performClick();
		assertTrue(v.isFinishing());
	}

	private Intent albumTap(String... keys) {
		NVTimeAlbum album = new NVTimeAlbum();
		album.deviceID = 1;
		album.deviceName = "Door";
		album.date = DAY;
		// The list holds the image keys of the album's frames; none gives an album with no frames.
		server().addTimeAlbum(USER, album, Arrays.asList(keys));
		tab(R.id.radio_button3);
		ListView l = (ListView) main.findViewById(R.id.time_album_lv);
		// The album list has no extra row, so the only album is at position 0.
		TestApp.until(() -> l.getCount() == 1);
		assertEquals("Door", text(row(l, 0), R.id.time_album_name_tv));
		assertEquals(DAY, text(row(l, 0), R.id.time_album_date_tv));
		click(l, 0);
		// The intent the tap started, for the caller to open or inspect.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void timeAlbumTabOpensTheAlbum() {
		Intent next = albumTap();
		assertEquals(TimeAlbumShowActivity.class.getName(), next.getComponent().getClassName());
		// The tap also makes the album the current one.
		assertEquals(DAY, NVTimeAlbumManager.getAlbumManager().getCurrNVTimeAlbum().date);
	}

	@Test
	public void timeAlbumDownloadsAndPlays() throws Exception {
		// Three frames, all stored in S3Server, so the download can finish.
		Intent next = albumTap(png("album/1.png"), png("album/2.png"), png("album/3.png"));
		TimeAlbumShowActivity a;
		TextView per;
		CheckBox play;
		// Held while the player starts, so the check runs before any frame is answered: 0% and
		// play still disabled.
		synchronized (server()) {
			a = Robolectric.buildActivity(TimeAlbumShowActivity.class, next).setup().get();
			per = (TextView) a.findViewById(R.id.per_tv);
			play = (CheckBox) a.findViewById(R.id.play_btn);
			assertEquals("0%", per.getText().toString());
			assertFalse(play.isEnabled());
		}
		// Play is enabled only once all frames are in; the progress text then hides.
		TestApp.until(() -> play.isEnabled());
		assertEquals(View.GONE, per.getVisibility());
		// The bar's maximum equals the number of frames, three here.
		assertEquals(3, ((SeekBar) a.findViewById(R.id.m_seek_bar)).getMax());
		ImageView frame = (ImageView) a.findViewById(R.id.play_imageView);
		Drawable first = frame.getDrawable();
		assertNotNull(first);
		// dragging the bar moves playback to that frame and leaves the speed (x1, so x2 below)
		SeekBar bar = (SeekBar) a.findViewById(R.id.m_seek_bar);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		drag.onProgressChanged(bar, 2, true);
		// The listener calls are made by hand, as a drag would make them; the bar ends on frame 2.
		drag.onStopTrackingTouch(bar);
		assertEquals(2, bar.getProgress());
		a.findViewById(R.id.speed_btn).performClick();
		// The speed text shows the new speed for a while and then hides again.
		TestApp.until(() -> "x2".equals(per.getText().toString()));
		a.findViewById(R.id.back_btn).performClick();
		TestApp.until(() -> "x1".equals(per.getText().toString()));
		TestApp.until(() -> !per.isShown());
		play.performClick();
		assertTrue(play.isChecked());
		// Two seconds of main-looper time play out the frames left after frame 2, so playback
		// stops and play unchecks by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(play.isChecked());
		// Playing showed a different frame from the first one.
		assertNotSame(first, frame.getDrawable());
		NVTimeAlbumManager.getAlbumManager().cleanTimeAlbum();
		// With the current album cleared, the player finishes at once.
		assertTrue(Robolectric.buildActivity(TimeAlbumShowActivity.class).setup().get().isFinishing());
	}

	@Test
	public void failedAlbumDownloadWarns() {
		// The key names an image S3Server never got, so the download fails.
		Robolectric.buildActivity(TimeAlbumShowActivity.class, albumTap("album/missing.png")).setup();
		// The message can arrive later, so the test waits for an alert that starts with Download
		// failed.
		TestApp.until(() -> message() != null && message().startsWith("Download failed"));
	}
}
