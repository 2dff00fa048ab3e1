/*
 * Request body that trades a username and password for a token.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPICreateUserTokenRequest {
	public String username;
	public String password;
}
