/*
 * Shared helpers for the Robolectric tests. reset puts static fields and singleton managers back,
 * since they survive from one test to the next in the same JVM, and tests call it before each
 * case. until pumps the main looper while background work finishes. login creates a user through
 * the REST client, turns the returned token into the stored credential and AWS keys, then starts
 * the app in login mode with the given activity as context.
 */
package com.ppvue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melsatra.VideoListActivity;
import com.melsatra.activity.account.Guide02Activity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.NVUserCredential;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserTokenRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPICreateUserTokenResponse;
import com.melsatra.fragment.AlarmFragment;
import com.melsatra.fragment.FriendCamFragment;
import com.melsatra.fragment.MyCamFragment;
import com.melsatra.manager.NVAlarmManager;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVTimeAlbumManager;

import java.util.function.BooleanSupplier;

/** Test support: static state that outlives one Robolectric test, waiting for worker threads, a logged-in user. */
public final class TestApp {
	private TestApp() {
	}

	/** Clears the static state a test may leave behind: cloud stand-in, login, guide flags, managers, the S3 clients
	 * that the alarm screens build once. */
	public static void reset() {
		NVRestFactory.getServer().reset();
		NVRestFactory.getKeyManager().clearUserCredential();
		Guide02Activity.isFirestLocal = true;
		Guide02Activity.isFirstAccount = true;
		// Nulling these managers leaves no camera list from an earlier test in the fragments and
		// screens that hold them.
		MyCamFragment.nodeManager = null;
		MyCamFragment.needRefresh = true;
		FriendCamFragment.deviceNodeManager = null;
		AlarmFragment.clientManager = null;
		VideoListActivity.clientManager = null;
		NVAlarmManager.getNVAlarmManager().cleanAll();
		NVTimeAlbumManager.getAlbumManager().cleanTimeAlbum();
		NVAppManager.getInstance().setCurrentDeviceNode(null, false);
		NVAppManager.getInstance().setCurrentDoorBellNode(null, null);
	}

	/** Runs the main looper until the condition holds (worker threads post their results to it); fails after 10 s. */
	public static void until(BooleanSupplier condition) {
		// The deadline is wall-clock time, while idle runs only tasks already due on the main
		// looper without moving its clock; the 20 ms sleep between rounds gives worker threads
		// time to post.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked after idling, so a condition that already holds still
			// drains posted work once before returning.
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure, which keeps until free of checked
				// exceptions.
				throw new AssertionError(e);
			}
		}
	}

	/** Registers the user in the cloud stand-in and holds its login as a logged-in app does, in login mode. */
	public static void login(Activity activity, String username) throws Exception {
		NVRestAPICreateUserRequest user = new NVRestAPICreateUserRequest();
		user.username = username;
		user.password = "secret1";
		user.email = username + "@example.com";
		NVRestFactory.getRestClient().createUser(user);
		// The token request logs in with the same fixed password the user was created with just
		// above.
		NVRestAPICreateUserTokenRequest login = new NVRestAPICreateUserTokenRequest();
		login.username = username;
		login.password = "secret1";
		NVRestAPICreateUserTokenResponse token = NVRestFactory.getRestClient().createUserToken(login);
		// The credential keeps only the user id and name; the token's temporary AWS keys go to
		// shared preferences separately, and both are in place before startAPP(true, ...) starts
		// login mode.
		NVRestFactory.getKeyManager().saveUserCredential(new NVUserCredential(token.userID, token.username));
		NVBusinessUtilA.saveAWSCredentialSP(activity, token.accessKeyId, token.secretAccessKey, token.sessionToken);
		NVApp.app.startAPP(true, activity);
	}
}
