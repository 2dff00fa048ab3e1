/*
 * Request body that registers a device's push token and platform.
 */
package com.melsatra.common.webapi.api.pojo.request;

import com.melsatra.common.webapi.pojo.NVPushPlatform;

public class NVRestAPICreateUserPNSInfoV3Request {
	public String udid;
	public String locale;
	public String token;
	public NVPushPlatform platform;
	public String arn;
}
