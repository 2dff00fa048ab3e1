/*
 * Validates user names and e-mail addresses, returning 0 or one of the NVBusinessUtilA codes. It
 * also reads the ROM version number out of a camera firmware string.
 */
package com.belvenix.business;

import com.melsatra.android.common.NVBusinessUtilA;

/** Input rules shared by the apps; codes as in NVBusinessUtilA (0 = valid). */
public class NVBusinessUtil {

	/** 4 to 32 letters or digits (of any script) or _ . - @. */
	public static int validateUsername(String username) {
		if (username == null || username.length() == 0) {
			return NVBusinessUtilA.CODE_EMPTY;
		}
		// Length counts UTF-16 chars and is checked before the characters, so "ab!" returns
		// CODE_USERNAME_LENGTH and not CODE_INVALID_CHARS.
		if (username.length() < 4 || username.length() > 32) {
			return NVBusinessUtilA.CODE_USERNAME_LENGTH;
		}
		for (int i = 0; i < username.length(); i++) {
			char c = username.charAt(i);
			if (!Character.isLetterOrDigit(c) && "_.-@".indexOf(c) < 0) {
				return NVBusinessUtilA.CODE_INVALID_CHARS;
			}
		}
		return 0;
	}

	public static int validateEmail(String email) {
		if (email == null || email.length() == 0) {
			return NVBusinessUtilA.CODE_EMPTY;
		}
		if (email.length() > 64 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+")) {
			return NVBusinessUtilA.CODE_INVALID_EMAIL;
		}
		return 0;
	}

	/**
	 * The firmware string starts with a six-character type prefix (DeviceType reads it); the digits
	 * after it are the ROM version. 0 when there are none.
	 */
	public static int getCameraRomVerNum(String firmware) {
		if (firmware == null || firmware.length() <= 6) {
			return 0;
		}
		int end = 6;
		// For example, a prefix followed by "123b" stops end at 9 and returns 123, and no digit at
		// index 6 leaves end at 6, which gives 0.
		while (end < firmware.length() && Character.isDigit(firmware.charAt(end))) {
			end++;
		}
		try {
			return end == 6 ? 0 : Integer.parseInt(firmware.substring(6, end));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
