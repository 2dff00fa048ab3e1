/*
 * Server answer to a password-reset request, handed to NVAccountManager's onUIPasswordGetScuess.
 */
package com.melsatra.common.webapi.api.pojo.response;

public class NVRestAPICreateUserPasswordResetResponse {
	/** The address the reset went to, masked, e.g. "a***@example.com". */
	public String emailMask;
	/** Epoch ms before which no new reset is sent. */
	public long next;
}
