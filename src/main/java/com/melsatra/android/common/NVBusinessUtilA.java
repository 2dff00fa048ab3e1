/*
 * Collects app helpers: validation codes and their localized messages, and dialog builders. It
 * also covers S3 session credentials kept in a private SharedPreferences file, a phone id, the app
 * version and locale, network state, MD5 hashing, and the Wi-Fi text a camera reads. All methods
 * are static and keep no state in memory. What persists lives in the one preferences file reached
 * through prefs.
 */
package com.melsatra.android.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.amazonaws.auth.BasicSessionCredentials;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.ppvue.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * App-side utilities: dialogs, input validation codes and their messages, the stored S3 session
 * credentials and facts about this phone.
 */
public class NVBusinessUtilA {

	/** Validation codes, shared with NVBusinessUtil; 0 means valid. */
	public static final int CODE_EMPTY = 1;
	public static final int CODE_USERNAME_LENGTH = 2;
	public static final int CODE_PASSWORD_LENGTH = 3;
	public static final int CODE_INVALID_CHARS = 4;
	public static final int CODE_INVALID_EMAIL = 5;

	/**
	 * The preferences file that holds the credentials and the fallback phone id.
	 */
	private static final String PREFS = "nv_business_util";
	private static final String KEY_ACCESS_KEY = "aws_access_key_id";
	private static final String KEY_SECRET = "aws_secret_access_key";
	private static final String KEY_SESSION_TOKEN = "aws_session_token";
	private static final String KEY_UDID = "udid";

	/** 0, or a code when the password is empty, not 6 to 32 long, or has other than printable ASCII. */
	public static int validatePassword(String password) {
		if (password == null || password.length() == 0) {
			return CODE_EMPTY;
		}
		// Length counts chars: "abcde" gives CODE_PASSWORD_LENGTH, while "abcdef" passes this
		// check.
		if (password.length() < 6 || password.length() > 32) {
			return CODE_PASSWORD_LENGTH;
		}
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			// Only '!' (0x21) to '~' (0x7E) pass; a space, a control char or a non-ASCII char such
			// as 'é' gives CODE_INVALID_CHARS.
			if (c <= ' ' || c > '~') {
				return CODE_INVALID_CHARS;
			}
		}
		return 0;
	}

	public static String getMessageByUtilCode(int code, Context context) {
		// Each code maps to its string resource; 0 and unknown codes give an empty string.
		switch (code) {
		case CODE_EMPTY:
			return context.getString(R.string.util_code_empty);
		case CODE_USERNAME_LENGTH:
			return context.getString(R.string.util_code_username_length);
		case CODE_PASSWORD_LENGTH:
			return context.getString(R.string.util_code_password_length);
		case CODE_INVALID_CHARS:
			return context.getString(R.string.util_code_invalid_chars);
		case CODE_INVALID_EMAIL:
			return context.getString(R.string.util_code_invalid_email);
		default:
			return "";
		}
	}

	public static String getAPIReturnMessage(NVAPIException e, Context context) {
		// The message comes from the exception as it is.
		return e.getMessage();
	}

	public static ProgressDialog getProgressDialogWithMessage(String message, Context context) {
		ProgressDialog pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// A null message leaves the dialog without one.
		if (message != null) {
			pd.setMessage(message);
		}
		// Not shown here; the caller calls show().
		return pd;
	}

	/** Shows the message with an OK button. */
	public static AlertDialog getErrorAlertDialogWithMessage(String message, Context context) {
		// show() already runs here, so the returned dialog is on screen; the null listener on OK
		// just dismisses it.
		return new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(R.string.util_info_alert_button_ok_str, null).show();
	}

	public static AlertDialog getErrorAlertDialogWithMessage(int resId, Context context) {
		// Resolves the string id, then takes the path above.
		return getErrorAlertDialogWithMessage(context.getString(resId), context);
	}

	/** A notice with an OK button; the caller shows it. */
	public static AlertDialog getNoticeAlertDialogWithMessage(int resId, Context context) {
		return new AlertDialog.Builder(context).setTitle(R.string.util_info_alert_title_str).setMessage(resId)
				.setPositiveButton(R.string.util_info_alert_button_ok_str, null).create();
	}

	public static void saveAWSCredentialSP(Context context, String accessKeyId, String secretAccessKey, String sessionToken) {
		// commit() writes synchronously. A null value is stored as a removal, so any null argument
		// makes getAWSCredentialSP return null later.
		prefs(context).edit().putString(KEY_ACCESS_KEY, accessKeyId).putString(KEY_SECRET, secretAccessKey)
				.putString(KEY_SESSION_TOKEN, sessionToken).commit();
	}

	public static void clearAWSCredentialSP(Context context) {
		// Removes all three keys in one commit.
		prefs(context).edit().remove(KEY_ACCESS_KEY).remove(KEY_SECRET).remove(KEY_SESSION_TOKEN).commit();
	}

	/** The stored S3 session credentials, or null when none are stored. */
	public static BasicSessionCredentials getAWSCredentialSP(Context context) {
		SharedPreferences sp = prefs(context);
		String accessKeyId = sp.getString(KEY_ACCESS_KEY, null);
		String secret = sp.getString(KEY_SECRET, null);
		String token = sp.getString(KEY_SESSION_TOKEN, null);
		// All three must be present; any one missing, as after clearAWSCredentialSP, gives null.
		if (accessKeyId == null || secret == null || token == null) {
			return null;
		}
		return new BasicSessionCredentials(accessKeyId, secret, token);
	}

	/** A stable id of this phone: ANDROID_ID, else a UUID made once and stored. */
	public static String getUDID(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// When ANDROID_ID is null or empty, the stored UUID is used instead.
		if (id != null && id.length() > 0) {
			return id;
		}
		SharedPreferences sp = prefs(context);
		// The lock makes check-and-create one step within this process, so two threads cannot each
		// store a different UUID.
		synchronized (NVBusinessUtilA.class) {
			id = sp.getString(KEY_UDID, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				// commit() writes before the lock is released, so a later call reads the same id.
				sp.edit().putString(KEY_UDID, id).commit();
			}
		}
		return id;
	}

	/** E.g. "en_US". */
	public static String getLocale(Context context) {
		// The primary locale of the configuration; a locale with only a language gives e.g. "en".
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.toString();
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		// Empty when the package info cannot be read.
		return info == null ? "" : info.versionName;
	}

	@SuppressWarnings("deprecation")
	public static int getAppVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		// 0 when the package info cannot be read.
		return info == null ? 0 : info.versionCode;
	}

	@SuppressWarnings("deprecation")
	public static boolean isNetworkOk(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No service or no active network gives null, and so false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// The network must be connected, not merely present, so a network still connecting reads
		// as down.
		return info != null && info.isConnected();
	}

	/** Lowercase hex MD5 of the UTF-8 bytes. */
	public static String getMD5(String text) {
		try {
			// Hashes the UTF-8 bytes, so the same text gives the same hash on every phone; a null
			// text throws NullPointerException.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255 and %02x pads it to two digits: byte
				// -1 gives "ff" and 10 gives "0a", so 16 bytes give 32 chars.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and UTF-8, so these branches only wrap checked
			// exceptions.
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The Wi-Fi settings a camera reads (by sound or QR code): "S:<ssid>\nP:<password>\n". */
	public static String getWiFiConfigMessage(String ssid, String password) {
		// Values go in raw: ssid "home" and password "pw1" give "S:home\nP:pw1\n", and a null
		// value becomes the text "null".
		return "S:" + ssid + "\nP:" + password + "\n";
	}

	private static SharedPreferences prefs(Context context) {
		// MODE_PRIVATE makes the file readable by this app only.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			// With flags 0 only the basic fields, such as the version name and code, are filled.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The callers turn null into "" or 0.
			return null;
		}
	}
}
