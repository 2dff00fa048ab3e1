/*
 * Push services a device can register with, sent in NVRestAPICreateUserPNSInfoV3Request.
 */
package com.melsatra.common.webapi.pojo;

public enum NVPushPlatform {
	BAIDU, GCM, JPUSH
}
