/*
 * Server answer that holds a single arn string.
 */
package com.melsatra.common.webapi.api.pojo.response;

public class NVRestAPIGetDeviceSNSEndpointResponse {
	public String arn;
}
