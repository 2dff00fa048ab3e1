/*
 * Request body that removes the push registration of one device.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPIDeleteUserPNSInfoRequest {
	public String udid;
}
