/*
 * Request body for creating a user account with an e-mail address.
 */
package com.melsatra.common.webapi.api.pojo.request;

public class NVRestAPICreateUserRequest {
	public String username;
	public String password;
	public String email;
}
