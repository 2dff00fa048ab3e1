/*
 * Robolectric tests of push handling across three platforms: GCM, Baidu and JPush. start() logs
 * in, optionally adds devices, starts the app and opens the main screen. It waits until the Baidu
 * ARN is saved. register() then runs the started RegistrationIntentService by hand and waits for
 * the sent-token flag. Later tests pause and resume the main screen to trigger rebinding and guard
 * services, and deliver messages through the platform stubs. They then check notifications, the
 * ring call screen and NVPushManager's static ring state. The static tokens are cleared in setUp
 * because they outlive each test.
 */
package com.ppvue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.android.pushservice.PushManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melsatra.NetViewActivity;
import com.melsatra.activity.account.Guide02Activity;
import com.melsatra.activity.ring.RingCallActivity;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.NVCloudServer;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.melsatra.push.*;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * T is a fixed time in epoch milliseconds. It is sent in pushes, and at(T) gives the text the
	 * notifications are expected to show for it.
	 */
	private static final long T = 1700000000000L;
	private Application app;
	private ActivityController<NetViewActivity> main;

	@Before
	public void setUp() {
		TestApp.reset();
		app = RuntimeEnvironment.getApplication();
		// The platform tokens are static, so they are cleared before each test to keep one test's
		// registration from satisfying another's checks.
		NVPushManager.gcmToken = NVPushManager.baiduToken = NVPushManager.jpushToken = null;
	}

	/** Logs in and starts the app as AccountActivity does (startPush), then opens the main screen. */
	private void start(boolean devices) throws Exception {
		Guide02Activity guide = Robolectric.buildActivity(Guide02Activity.class).setup().get();
		TestApp.login(guide, "amy");
		if (devices) {
			NVCloudServer server = NVRestFactory.getServer();
			// One owned camera and one shared camera. Their serials are expected to become JPush
			// tags.
			server.addOwnedDevice("amy", node(1, "A1"));
			server.shareDevice("amy", node(2, "B2"));
		}
		NetViewApp.startAppActivity(true, guide);
		main = Robolectric.buildActivity(NetViewActivity.class, shadowOf(guide).getNextStartedActivity()).setup();
		// start() returns only once the Baidu ARN is saved, which shows that the push start
		// reached the server.
		TestApp.until(() -> PushUtils.getArn("BAIDU", app) != null);
	}

	private static NVDeviceNode node(long id, String serial) {
		NVDeviceNode n = new NVDeviceNode();
		n.deviceID = id;
		n.serialNumber = serial;
		n.serverAddr = "cloud";
		n.deviceName = serial;
		return n;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String nextService() {
		Intent i = shadowOf(app).getNextStartedService();
		// getNextStartedService removes what it returns, so null means no more started services
		// are recorded.
		return i == null ? null : i.getComponent().getClassName();
	}

	/** Runs the RegistrationIntentService that was started (Robolectric does not run started services). */
	private void register() {
		assertEquals(RegistrationIntentService.class.getName(), nextService());
		// Robolectric records started services but never runs them. The service is built and
		// started here, and then the test waits for the sentTokenToServer preference.
		Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1);
		TestApp.until(() -> sent());
	}

	private boolean sent() {
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false);
	}

	private ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private String lastNote() {
		// This reads the ticker text of the first entry in the notification manager's list.
		return notes().getAllNotifications().get(0).tickerText.toString();
	}

	private Class<?> nextActivity() {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null ? null : shadowOf(i).getIntentClass();
	}

	private static String at(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	private static String json(String key, String data) {
		return "{\"collapse_key\":\"" + key + "\",\"data\":{" + data + "}}";
	}

	private static Bundle bundle(String... kv) {
		// kv holds key and value pairs and must have an even length. A lone last key makes kv[i +
		// 1] fall out of range.
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			b.putString(kv[i], kv[i + 1]);
		}
		return b;
	}

	@Test
	public void startPushRegistersAllThreePlatforms() throws Exception {
		start(false);
		register();
		// The saved GCM token is exactly the token the GCM library returns.
		assertEquals(GoogleCloudMessaging.getInstance(app).register(), NVPushManager.gcmToken);
		assertNotNull(PushUtils.getArn("GCM", app));
		assertNotNull(NVPushManager.baiduToken);
		assertTrue(PushUtils.baiduIsBind(app) && PushManager.isConnected(app));
		assertNotNull(NVPushManager.jpushToken);
		assertTrue(PushUtils.jpushIsBind(app) && !JPushInterface.isPushStopped(app));
	}

	@Test
	public void repeatPushBindOnPause() throws Exception {
		for (Class<?> c : new Class<?>[] { GuardPushService1.class, GuardPushService2.class }) {
			// Each guard service is declared in the manifest to run in the process named by its
			// getName().
			String process = app.getPackageManager().getServiceInfo(new ComponentName(app, c), 0).processName;
			assertEquals(c == GuardPushService1.class ? GuardPushService1.getName(app) : GuardPushService2.getName(app), process);
		}
		start(false);
		// This discards the registration service that start() launched, so only the services
		// started by the pause are seen below.
		nextService();
		ActivityManager.RunningAppProcessInfo guard1 = new ActivityManager.RunningAppProcessInfo();
		guard1.processName = GuardPushService1.getName(app);
		// The fake process list contains only guard 1's process, so only guard 2 counts as not
		// running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(guard1));
		PushUtils.setBaiduBind(app, false);
		PushManager.stopWork(app);
		PushUtils.setJpushBind(app, false);
		// The flags are cleared before pausing. The pause then has to rebind everything that is
		// unbound.
		main.pause();
		idle();
		// Token not sent, Baidu and JPush unbound: all register again; guard 1 runs, so only guard 2 starts.
		register();
		assertEquals(GuardPushService2.class.getName(), nextService());
		assertNull(nextService());
		assertTrue(PushManager.isConnected(app) && PushUtils.baiduIsBind(app) && PushUtils.jpushIsBind(app));
		// Token sent and bound: the token held is uploaded again (its arn is saved anew).
		PushUtils.saveArn("GCM", null, app);
		main.resume().pause();
		TestApp.until(() -> PushUtils.getArn("GCM", app) != null);
		assertEquals(GuardPushService2.class.getName(), nextService());
		assertNull(nextService());
		// Not logged in: nothing is bound.
		NVRestFactory.getKeyManager().clearUserCredential();
		// With no credential, pausing starts no service at all.
		main.resume().pause();
		assertNull(nextService());
	}

	@Test
	public void cameraSerialsBecomeJpushTagsUntilPushStops() throws Exception {
		start(true);
		// deliver returns true only when the target matches a tag. The test waits until both
		// camera serials are tags, while C3 was never added.
		TestApp.until(() -> JPushInterface.deliver(app, "A1", "{}") && JPushInterface.deliver(app, "B2", "{}"));
		assertFalse(JPushInterface.deliver(app, "C3", "{}"));
		NVPushManager.stopPush(app);
		assertTrue(JPushInterface.isPushStopped(app) && !PushManager.isConnected(app));
		JPushInterface.resumePush(app);
		// After stopPush and a resume, A1 is no longer a tag, so stopping push clears the tags.
		assertFalse(JPushInterface.deliver(app, "A1", "{}"));
	}

	@Test
	public void doorBellPushRingsAndNotifies() throws Exception {
		start(false);
		register();
		// The loop drains activities started earlier, so the next started activity is the one this
		// push causes.
		while (nextActivity() != null) {
		}
		// The GCM bundle carries the event and the node as JSON strings. These feed the current
		// door bell event and the ring screen's device name.
		GoogleCloudMessaging.deliver(app, bundle("collapse_key", "DOOR_BELL_V2", "id", "7", "deviceID", "5", "alert", "Gate",
				"time", "" + T, "event", "{\"deviceID\":5,\"time\":" + T + "}", "node", "{\"deviceID\":5,\"deviceName\":\"Gate\"}"));
		idle();
		Intent ring = shadowOf(app).getNextStartedActivity();
		assertEquals(RingCallActivity.class, shadowOf(ring).getIntentClass());
		RingCallActivity call = Robolectric.buildActivity(RingCallActivity.class, ring).setup().get();
		assertEquals("Gate", ((TextView) call.findViewById(R.id.ring_device_tv)).getText().toString());
		assertEquals("Gate is ringing at " + at(T), lastNote());
		Notification n = notes().getAllNotifications().get(0);
		// Tapping the notification opens NetViewActivity.
		assertEquals(NetViewActivity.class, shadowOf(shadowOf(n.contentIntent).getSavedIntent()).getIntentClass());
		assertTrue(NVPushManager.isCalled());
		assertEquals(7L, (long) NVPushManager.getRingEventId());
		assertEquals(5L, (long) NVPushManager.getRingDeviceId());
		assertEquals(5L, NVAppManager.getInstance().getCurrentDoorBellEvent().deviceID);
	}

	@Test
	public void messageParsingBranches() throws Exception {
		start(false);
		while (nextActivity() != null) {
		}
		// A JSON MOTION push with no tag posts a notification but starts no activity.
		JPushInterface.deliver(app, null, json("MOTION", "\"alert\":\"Hall\",\"time\":" + T));
		idle();
		assertEquals("Hall at " + at(T), lastNote());
		assertNull(nextActivity());
		// A JSON door bell without its event: the ring is recorded, the bell node is not.
		String bell = json("DOOR_BELL", "\"alert\":\"Gate\",\"time\":\"now\",\"id\":9,\"deviceID\":4");
		PushManager.deliver(app, bell);
		idle();
		assertEquals("Gate is ringing at now", lastNote());
		assertEquals(RingCallActivity.class, nextActivity());
		assertTrue(NVPushManager.isCalled());
		assertNull(NVAppManager.getInstance().getCurrentDoorBellNode());
		// Delivering the same bell a second time leaves isCalled false.
		PushManager.deliver(app, bell);
		idle();
		assertFalse(NVPushManager.isCalled());
		// Missing data: nothing is shown.
		NVPushManager.dissmissNotification(null, app);
		JPushInterface.deliver(app, null, "{\"collapse_key\":\"MOTION\"}");
		idle();
		assertEquals(0, notes().size());
		// Given the same fields as a bundle, the message builder gives "alert at time" without any
		// parsing of the time.
		assertEquals("Hall at soon", NVPushManager.getNotificationMessage(
				bundle("collapse_key", "MOTION", "alert", "Hall", "time", "soon"), app));
	}

	@Test
	public void bindAgainGuardCheckDismissAndStart() throws Exception {
		start(false);
		register();
		// Destroying the main screen clears the sent-token flag and the Baidu bind flag.
		main.pause().stop().destroy();
		assertFalse(sent() || PushUtils.baiduIsBind(app));
		// Guard services: Baidu restarts when its process is missing, or runs but is not connected.
		PushManager.stopWork(app);
		// No process list has been set, so Baidu's process is missing and guard 1 restarts Baidu.
		Robolectric.buildService(GuardPushService1.class).create().startCommand(0, 1);
		assertTrue(PushManager.isConnected(app));
		ActivityManager.RunningAppProcessInfo bd = new ActivityManager.RunningAppProcessInfo();
		bd.processName = app.getPackageName() + ":bdservice_v1";
		// Here Baidu's process is listed but not connected after stopWork, and guard 2 still
		// reconnects it.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(bd));
		PushManager.stopWork(app);
		Robolectric.buildService(GuardPushService2.class).create().startCommand(0, 1);
		assertTrue(PushManager.isConnected(app));
		idle();
		PushUtils.setBaiduBind(app, false);
		// Once the bind flag is cleared, guard 2 leaves it false after the looper is drained.
		Robolectric.buildService(GuardPushService2.class).create().startCommand(0, 1);
		idle();
		assertFalse(PushUtils.baiduIsBind(app));

		int id = NVPushManager.showPushNotification("Hall", app);
		// An empty list removes nothing, a list with the id removes that one notification, and
		// null removes all of them.
		NVPushManager.dissmissNotification(Collections.<Integer>emptyList(), app);
		assertEquals(1, notes().size());
		NVPushManager.dissmissNotification(Arrays.asList(id), app);
		assertEquals(0, notes().size());
		NVPushManager.showPushNotification("Hall", app);
		NVPushManager.dissmissNotification(null, app);
		assertEquals(0, notes().size());

		while (nextActivity() != null) {
		}
		NVPushManager.startAppActivity(app);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(NetViewActivity.class, shadowOf(i).getIntentClass());
		// NEW_TASK is set because the activity is started from the Application context rather than
		// from an activity.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
