// Stand-in for the cloud REST client library: keeps the logged-in credential in memory.
package com.melsatra.clientj.webapi;

public class NVKeyManager {
	private NVUserCredential credential;

	/** The logged-in credential, or null when logged out. */
	public synchronized NVUserCredential loadUserCredential() {
		return credential;
	}

	public synchronized void saveUserCredential(NVUserCredential credential) {
		this.credential = credential;
	}

	public synchronized void clearUserCredential() {
		credential = null;
	}
}
