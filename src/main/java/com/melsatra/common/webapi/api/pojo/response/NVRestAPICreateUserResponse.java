/*
 * Server answer to account creation, passed to onUIRegisterScuess.
 */
package com.melsatra.common.webapi.api.pojo.response;

public class NVRestAPICreateUserResponse {
	public long userID;
	public String username;
}
