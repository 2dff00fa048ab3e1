/*
 * NVAccountManager.createToken stores the user and the three session fields from this answer.
 */
package com.melsatra.common.webapi.api.pojo.response;

/** The user and the session credentials for S3. */
public class NVRestAPICreateUserTokenResponse {
	public long userID;
	public String username;
	public String accessKeyId;
	public String secretAccessKey;
	public String sessionToken;
}
