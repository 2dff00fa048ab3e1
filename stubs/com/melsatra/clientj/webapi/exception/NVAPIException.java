// Stand-in for the cloud REST client library: the error a cloud call reports.
package com.melsatra.clientj.webapi.exception;

public class NVAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	public static final int WRONG_PASSWORD = 1001;
	public static final int UNKNOWN_USER = 1002;
	public static final int NAME_TAKEN = 1003;
	public static final int NOT_LOGGED_IN = 1004;
	public static final int DEVICE_NOT_FOUND = 1005;
	public static final int ALBUM_NOT_FOUND = 1006;

	private final int errorCode;

	public NVAPIException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
