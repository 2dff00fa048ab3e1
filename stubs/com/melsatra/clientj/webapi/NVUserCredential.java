// Stand-in for the cloud REST client library: the credential of the logged-in user.
package com.melsatra.clientj.webapi;

public class NVUserCredential {
	public long userID;
	public String username;

	public NVUserCredential(long userID, String username) {
		this.userID = userID;
		this.username = username;
	}
}
