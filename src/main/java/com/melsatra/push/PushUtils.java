/*
 * Keeps push state in a private "push" preferences file: Baidu and JPush bind flags and one arn
 * per platform name. Also reads application meta-data from the manifest and tests whether a named
 * process is running.
 */
package com.melsatra.push;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PushUtils {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("push", Context.MODE_PRIVATE);
	}

	public static void setBaiduBind(Context context, boolean bind) {
		// commit writes synchronously, so a read right after this returns sees the new flag.
		prefs(context).edit().putBoolean("baidu_bind", bind).commit();
	}

	public static boolean baiduIsBind(Context context) {
		return prefs(context).getBoolean("baidu_bind", false);
	}

	public static void setJpushBind(Context context, boolean bind) {
		prefs(context).edit().putBoolean("jpush_bind", bind).commit();
	}

	public static boolean jpushIsBind(Context context) {
		return prefs(context).getBoolean("jpush_bind", false);
	}

	/**
	 * Stored under "arn_" plus the platform name; null if none was saved.
	 */
	public static String getArn(String platformName, Context context) {
		return prefs(context).getString("arn_" + platformName, null);
	}

	public static void saveArn(String platformName, String arn, Context context) {
		prefs(context).edit().putString("arn_" + platformName, arn).commit();
	}

	/** A meta-data value of the application in the manifest, or null. */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Null when the application has no meta-data at all or the key is absent.
			return ai.metaData == null ? null : ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Compares exact process names, such as those GuardPushService1.getName builds.
	 */
	public static boolean isProessRunning(Context context, String processName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		// A null list from the system counts as not running.
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				if (info.processName.equals(processName)) {
					return true;
				}
			}
		}
		return false;
	}
}
