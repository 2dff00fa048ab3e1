// Stand-in for the JPush client's JPushInterface (the JPush Android client is not served).
// Keeps the stopped state, the tags and a registration id (made once per app) in SharedPreferences, and hands
// registration ids and delivered messages to the app's receiver as broadcasts, as the real service does.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static boolean debug;

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences("jpush_stand_in", Context.MODE_PRIVATE);
	}

	public static void setDebugMode(boolean debugMode) {
		debug = debugMode;
	}

	// Registers (an id once per app) and tells the app's receiver the registration id.
	public static void init(Context context) {
		SharedPreferences sp = prefs(context);
		String rid = sp.getString("rid", null);
		if (rid == null) {
			rid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("rid", rid).commit();
		}
		send(context, new Intent(ACTION_REGISTRATION_ID).putExtra(EXTRA_REGISTRATION_ID, rid));
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).commit();
		init(context);
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean("stopped", true).commit();
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean("stopped", false);
	}

	// Only usage statistics in the real client: nothing to keep.
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void setTags(Context context, Set<String> tags, TagAliasCallback callback) {
		Set<String> kept = new HashSet<String>(tags);
		prefs(context).edit().putStringSet("tags", kept).commit();
		// The callback runs at once on the caller's thread with code 0, whereas the real JPush
		// client calls it later, once its server has answered.
		callback.gotResult(0, null, kept);
	}

	/**
	 * The server side: pushes a message to this app when it is registered, not stopped and holds the tag
	 * (a null tag addresses the device itself). Returns whether it was delivered.
	 */
	public static boolean deliver(Context context, String tag, String message) {
		SharedPreferences sp = prefs(context);
		if (sp.getString("rid", null) == null || isPushStopped(context)
				|| (tag != null && !sp.getStringSet("tags", new HashSet<String>()).contains(tag))) {
			return false;
		}
		if (debug) {
			Log.d("JPush", "deliver " + message);
		}
		send(context, new Intent(ACTION_MESSAGE_RECEIVED).putExtra(EXTRA_MESSAGE, message));
		return true;
	}

	private static void send(Context context, Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
