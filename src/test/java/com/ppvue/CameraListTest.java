/*
 * Tests the main screen's tabs and its camera lists, for a phone and a tablet, in local mode and
 * when logged in, against the server NVRestFactory provides. Cloud cameras are added to that
 * server per user, while cameras on the phone come from a JSON array written into
 * NVDeviceNodeManager's shared preferences by storeLocal. Every test starts from a fresh
 * Guide02Activity, whose startAppActivity call opens the main screen (or, on a tablet, the pad
 * video screen) through open(). The lists are read from their laid-out rows by device name, so the
 * tall qualifier keeps every row on screen, and taps, long presses and pulls are made on those
 * rows. Server replies are awaited with TestApp.until, and dialogs are read through the
 * Robolectric shadows.
 */
package com.ppvue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.melsatra.*;
import com.melsatra.activity.account.AccountActivity;
import com.melsatra.activity.account.Guide02Activity;
import com.melsatra.activity.config.QRCodeWifiList2Activity;
import com.melsatra.activity.video.PadVideoActivity;
import com.melsatra.activity.video.PhoneVideoActivity;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.NVCloudServer;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.fragment.MyCamFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceNodeManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CameraListTest {
	Guide02Activity guide;
	NVCloudServer server = NVRestFactory.getServer();

	@Before
	public void setUp() {
		TestApp.reset();
		// The screen every test starts the main screen from, and whose preferences hold the
		// cameras on the phone.
		guide = Robolectric.buildActivity(Guide02Activity.class).setup().get();
	}

	static NVDeviceNode node(long id, String serial, String name, String serverAddr) {
		NVDeviceNode n = new NVDeviceNode();
		n.deviceID = id;
		n.serialNumber = serial;
		n.deviceName = name;
		n.serverAddr = serverAddr;
		return n;
	}

	void storeLocal(String name) throws Exception {
		// One camera with id 9, in the JSON form the local list is read from.
		String json = new JSONArray().put(new JSONObject().put("deviceID", 9).put("serialNumber", "9999").put("deviceName", name)).toString();
		// commit() writes at once, so the next load or pull already sees the camera.
		guide.getSharedPreferences(NVDeviceNodeManager.LOCAL_PREFS, 0).edit().putString(NVDeviceNodeManager.KEY_LOCAL_NODES, json).commit();
	}

	ActivityController<NetViewActivity> open(boolean login) {
		NetViewApp.startAppActivity(login, guide);
		// Builds whatever activity startAppActivity started, using its intent.
		return Robolectric.buildActivity(NetViewActivity.class, shadowOf(guide).getNextStartedActivity()).setup();
	}

	/**
	 * Header and footer rows have no device name view, so only camera rows are collected.
	 */
	static List<String> rows(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.device_name_tv);
			if (t != null) {
				names.add(t.getText().toString());
			}
		}
		return names;
	}

	static void press(ListView l, String name, boolean longPress) {
		// The index among laid-out rows is the name's place plus the header rows; with one header,
		// the first camera is child 1.
		int i = rows(l).indexOf(name) + l.getHeaderViewsCount();
		View v = l.getChildAt(i);
		int p = l.getFirstVisiblePosition() + i;
		if (longPress) {
			// The long-click listener is called directly, since the list has no perform method for
			// it.
			l.getOnItemLongClickListener().onItemLongClick(l, v, p, p);
		} else {
			l.performItemClick(v, p, p);
		}
		// Runs what the tap posted, so a started activity or dialog can be checked right after.
		idle();
	}

	static void pull(ListView l) {
		// A down at y 5 and an up at y 400, with no move in between, is the drag these lists take
		// as a refresh.
		l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 400, 0));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean shows(View v, String s) {
		// Searches the tree depth-first and stops at the first shown TextView whose text contains
		// s.
		boolean found = v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(s);
		for (int i = 0; !found && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found = shows(((ViewGroup) v).getChildAt(i), s);
		}
		return found;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int icon(Activity a, int id) {
		// The tab icon is the top compound drawable, index 1 in left, top, right, bottom order.
		return shadowOf(((RadioButton) a.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running one task lets the progress dialog be seen still showing before the delete
		// finishes.
		shadowOf(Looper.getMainLooper()).runOneTask(); // the button's listener only
	}

	static void opens(Class<?> c, Intent it) {
		assertEquals(c.getName(), it.getComponent().getClassName());
	}

	static String dialogText() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void mainScreenTabsPagesAndRedDot() throws Exception {
		NetViewActivity a = open(false).get();
		// Logged out, the pager has one page, the first tab is nearby devices and the other three
		// tabs are gone.
		assertEquals(1, ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter().getCount());
		assertEquals(a.getString(R.string.nearby_devices), text(a, R.id.radio_button0));
		for (int id : new int[] { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3 }) {
			assertEquals(View.GONE, a.findViewById(id).getVisibility());
		}

		TestApp.login(guide, "ann");
		NVDeviceNode hall = node(1, "1111", "Hall", "s1");
		hall.hasNewEvent = true;
		// A device with a new event should light the red dot once the list loads.
		server.addOwnedDevice("ann", hall);
		a = open(true).get();
		ViewPager pager = a.findViewById(R.id.view_pager);
		// Logged in, the pager has four pages and the first tab is the user's cameras.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(a.getString(R.string.mycam_str), text(a, R.id.radio_button0));
		View dot = a.findViewById(R.id.red_view);
		TestApp.until(() -> dot.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.tab1_active, icon(a, R.id.radio_button0));

		a.findViewById(R.id.radio_button3).performClick();
		// Tabs and pages do not match in order: button 3 shows page 2 and, below, page 3 checks
		// button 2.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(R.drawable.tab4_press, icon(a, R.id.radio_button3));
		assertEquals(R.drawable.tab1_normal, icon(a, R.id.radio_button0));
		a.findViewById(R.id.radio_button1).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.tab2_active, icon(a, R.id.radio_button1));

		pager.setCurrentItem(3);
		assertTrue(((RadioButton) a.findViewById(R.id.radio_button2)).isChecked());
		assertEquals(R.drawable.tab3_active, icon(a, R.id.radio_button2));
		// Showing the alarm page hides the red dot.
		assertEquals(View.GONE, dot.getVisibility());
		pager.setCurrentItem(0);
		assertTrue(((RadioButton) a.findViewById(R.id.radio_button0)).isChecked());
		// Leaving the alarm page sets its icon back to normal.
		assertEquals(R.drawable.tab3_normal, icon(a, R.id.radio_button2));
	}

	@Test
	public void localModeListsThePhonesCameras() throws Exception {
		ActivityController<NetViewActivity> c = open(false);
		NetViewActivity a = c.get();
		ListView list = a.findViewById(R.id.mycam_listview_id);
		// With no camera on the phone, the placeholder shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.device_default_ll).getVisibility());
		assertTrue(shows(list, a.getString(R.string.pulltorefresh_last_update)));
		open(false); // a second main screen takes the shared camera manager until this one resumes
		// Pausing and resuming the first screen gives the shared camera manager back to it, so the
		// pull below reaches this list.
		c.pause().resume();

		storeLocal("Porch");
		pull(list);
		idle();
		// The pull reads the camera newly stored in the phone's preferences and the placeholder
		// hides.
		assertEquals(Arrays.asList("Porch"), rows(list));
		assertEquals(View.GONE, a.findViewById(R.id.device_default_ll).getVisibility());
	}

	@Test
	public void loginModeListsCloudThenLocalCameras() throws Exception {
		storeLocal("Porch");
		TestApp.login(guide, "ann");
		server.addOwnedDevice("ann", node(1, "1111", "Hall", "s1"));
		ActivityController<NetViewActivity> c = open(true);
		ListView list = c.get().findViewById(R.id.mycam_listview_id);
		// Cloud cameras come first, then the phone's own.
		TestApp.until(() -> rows(list).equals(Arrays.asList("Hall", "Porch")));
		assertTrue(shows(list, c.get().getString(R.string.pulltorefresh_last_update)));

		server.addOwnedDevice("ann", node(3, "3333", "Yard", "s1"));
		MyCamFragment.needRefresh = true; // as startAppActivity sets it
		// With needRefresh set, resuming reloads the list, so Yard shows up without a pull.
		c.pause().resume();
		TestApp.until(() -> rows(list).contains("Yard"));

		// After the reset the server no longer knows ann.
		server.reset(); // the account is gone on the server
		pull(list);
		TestApp.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unknown user.", dialogText());
	}

	@Test
	public void tapOpensTheDevicesScreenByPrefix() throws Exception {
		TestApp.login(guide, "ann");
		// Each serial is paired with the screen at the same index below; a tap must open that
		// screen and make the device current and owned.
		String[] serials = { "20030001", "20000001", "20010001", "20020001", "03000001", "2004" };
		Class<?>[] screens = { PIRActivity.class, SmartSwitchActivity.class, WeatherStationActivity.class,
				AirQualityActivity.class, MySocketActivity.class, PhoneVideoActivity.class };
		for (int i = 0; i < serials.length; i++) {
			server.addOwnedDevice("ann", node(i + 1, serials[i], "D" + i, "s1"));
		}
		NetViewActivity a = open(true).get();
		ListView list = a.findViewById(R.id.mycam_listview_id);
		TestApp.until(() -> rows(list).size() == serials.length);
		Intent it = null;
		for (int i = 0; i < serials.length; i++) {
			press(list, "D" + i, false);
			it = shadowOf(a).getNextStartedActivity();
			opens(screens[i], it);
			assertEquals(serials[i], NVAppManager.getInstance().getCurrentDeviceNode().serialNumber);
			assertTrue(NVAppManager.getInstance().isCurrentDeviceMine());
		}
		// The last intent is for an owned camera, which the video screen gets as mode 12; a
		// friend's camera gets 13.
		assertEquals(12, it.getIntExtra("key_mode", 0));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletTapShowsTheCameraInTheSameScreen() throws Exception {
		storeLocal("Porch");
		NetViewApp.startAppActivity(false, guide);
		Intent it = shadowOf(guide).getNextStartedActivity();
		opens(PadVideoActivity.class, it);
		PadVideoActivity a = Robolectric.buildActivity(PadVideoActivity.class, it).setup().get();
		ListView list = a.findViewById(R.id.mycam_listview_id);
		TestApp.until(() -> rows(list).contains("Porch"));
		press(list, "Porch", false);
		// On a tablet a tap starts no activity; the camera is shown in the same screen, its name
		// followed by a colon.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertTrue(shows(a.getWindow().getDecorView(), "Porch:"));
	}

	@Test
	public void longPressDeletesOnlyCloudCameras() throws Exception {
		storeLocal("Porch");
		TestApp.login(guide, "ann");
		server.addOwnedDevice("ann", node(1, "1111", "Hall", "s1"));
		server.addOwnedDevice("ann", node(3, "3333", "Gate", "s1"));
		NetViewActivity a = open(true).get();
		ListView list = a.findViewById(R.id.mycam_listview_id);
		TestApp.until(() -> rows(list).size() == 3);

		press(list, "Porch", true);
		// A camera kept only on the phone cannot be deleted; the long press shows only a message.
		assertEquals(a.getString(R.string.err_local_camera_delete), dialogText());

		// Gate is deleted on the server behind the app's back, so the app's list still shows it.
		NVRestFactory.getRestClient().deleteOwnedDevice(3); // removed meanwhile from another phone
		press(list, "Gate", true);
		confirm();
		Dialog pd2 = ShadowDialog.getLatestDialog();
		TestApp.until(() -> !pd2.isShowing());
		// Deleting Gate then fails, and the server's error is shown once the progress dialog
		// closes.
		assertEquals("This device does not exist.", dialogText());

		guide.getSharedPreferences(NVDeviceNodeManager.LOCAL_PREFS, 0).edit().clear().commit(); // no camera on the phone now
		pull(list);
		// After clearing the phone's cameras, a pull leaves only Hall.
		TestApp.until(() -> rows(list).equals(Arrays.asList("Hall")));
		press(list, "Hall", true);
		assertEquals(a.getString(R.string.remove_camera_str) + "Hall", dialogText());
		confirm();
		Dialog pd = ShadowDialog.getLatestDialog();
		// Right after confirming, the progress dialog is showing, since confirm() ran only the
		// button's listener.
		assertTrue(pd instanceof ProgressDialog && pd.isShowing());
		TestApp.until(() -> !pd.isShowing());
		assertEquals(Arrays.asList(), rows(list));
		assertTrue(NVRestFactory.getRestClient().getOwnedDevices().isEmpty());
		// The last camera gone, the list is empty on screen and on the server, and the placeholder
		// shows again.
		assertEquals(View.VISIBLE, a.findViewById(R.id.device_default_ll).getVisibility());
	}

	@Test
	public void friendsCamerasOpenAndUnshare() throws Exception {
		TestApp.login(guide, "ann");
		server.shareDevice("ann", node(1, "20000301", "Bell", "s1"));
		server.shareDevice("ann", node(2, "20030001", "Cam", "s1"));
		NetViewActivity a = open(true).get();
		// Friends' cameras are on the second tab, in their own list.
		a.findViewById(R.id.radio_button1).performClick();
		ListView list = a.findViewById(R.id.myview_listview_id);
		TestApp.until(() -> rows(list).equals(Arrays.asList("Bell", "Cam")));
		assertFalse(shows(list, a.getString(R.string.no_data)));

		press(list, "Bell", false);
		opens(PIRActivity.class, shadowOf(a).getNextStartedActivity());
		// A shared device is current but not marked as the user's own.
		assertFalse(NVAppManager.getInstance().isCurrentDeviceMine());
		press(list, "Cam", false);
		Intent it = shadowOf(a).getNextStartedActivity();
		opens(PhoneVideoActivity.class, it);
		assertEquals(13, it.getIntExtra("key_mode", 0));
		assertEquals("Cam", NVAppManager.getInstance().getCurrentDeviceNode().deviceName);

		for (String name : new String[] { "Bell", "Cam" }) {
			press(list, name, true);
			assertEquals(a.getString(R.string.remove_camera_str) + name, dialogText());
			confirm();
			TestApp.until(() -> !rows(list).contains(name));
			// The no-data text appears only when the last shared camera is gone.
			assertEquals(name.equals("Cam"), shows((View) list.getParent(), a.getString(R.string.no_data)));
		}
		assertTrue(NVRestFactory.getRestClient().getSharedDevices().isEmpty());
		pull(list);
		// A pull with no shared cameras still ends on the no-data text.
		TestApp.until(() -> shows(list.getRootView(), a.getString(R.string.no_data)));
		NVRestFactory.getKeyManager().clearUserCredential(); // logged out: no request, the pull ends at once
		// Logged out, the pull sends no request and ends at once, so the refreshing text never
		// shows.
		pull(list);
		assertFalse(shows(list, a.getString(R.string.dev_ptr_refreshing)));
	}

	@Test
	public void titleAndPlaceholderButtons() throws Exception {
		NetViewActivity a = open(false).get();
		// Logged out, the title's back button opens MoreActivity.
		opens(MoreActivity.class, click(a, R.id.navbar_back_button_tv));
		Intent it = click(a, R.id.add_device_btn);
		opens(AddCameraStep1Activity.class, it);
		// Logged out, adding a device goes to step 1 with type 12.
		assertEquals(12, it.getIntExtra(AddCameraStep1Activity.KEY_TYPE, 0));
		it = click(a, R.id.add_to_local_btn);
		opens(QRCodeWifiList2Activity.class, it);
		assertEquals(17, it.getIntExtra(QRCodeWifiList2Activity.KEY_MODE, 0));
		it = click(a, R.id.buy_btn);
		// The buy button opens a web page with ACTION_VIEW.
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("https://shop.example/", it.getDataString());
		assertEquals(a.getString(R.string.login_login_str), text(a, R.id.navbar_next_button_tv));
		it = click(a, R.id.navbar_next_button_tv);
		opens(AccountActivity.class, it);
		assertEquals(12, it.getIntExtra("account_mode", 0));
		// The login button opens the account screen in mode 12 and closes the main screen.
		assertTrue(a.isFinishing());

		TestApp.login(guide, "ann");
		a = open(true).get();
		// Logged in, both the title button and the add button open step 0.
		opens(AddCameraStep0Activity.class, click(a, R.id.navbar_next_button_tv));
		opens(AddCameraStep0Activity.class, click(a, R.id.add_device_btn));
	}

	@Test
	public void pirScreenForTheCurrentNode() throws Exception {
		// true marks the node as the user's own, as a tap on an owned camera does.
		NVAppManager.getInstance().setCurrentDeviceNode(node(1, "20030001", "Pir", "s1"), true); // as a tap on it does
		PIRActivity p = Robolectric.buildActivity(PIRActivity.class).setup().get();
		assertFalse(p.isFinishing());
		for (int id : new int[] { R.id.beep, R.id.tone, R.id.led2, R.id.workmode }) {
			assertTrue(p.findViewById(id) instanceof ToggleButton);
		}
		Spinner bell = p.findViewById(R.id.bell_sp);
		assertEquals(3, bell.getCount());
		// The bell spinner offers three tones and starts on Ding dong; the first LED spinner
		// starts on Off.
		assertEquals("Ding dong", bell.getSelectedItem().toString());
		assertEquals("Off", ((Spinner) p.findViewById(R.id.led1_sp)).getSelectedItem().toString());

		NVAppManager.getInstance().setCurrentDeviceNode(null, false);
		// With no current node, the PIR screen finishes at once.
		assertTrue(Robolectric.buildActivity(PIRActivity.class).setup().get().isFinishing());
	}
}
