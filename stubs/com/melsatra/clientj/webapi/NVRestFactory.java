// Stand-in for the cloud REST client library: hands out the client, the key manager and the
// in-process service they talk to.
package com.melsatra.clientj.webapi;

public class NVRestFactory {
	private static final NVCloudServer server = new NVCloudServer();
	private static final NVKeyManager keyManager = new NVKeyManager();
	private static final NVRestClient restClient = new NVRestClient(server, keyManager);

	public static NVKeyManager getKeyManager() {
		return keyManager;
	}

	public static NVRestClient getRestClient() {
		return restClient;
	}

	public static NVCloudServer getServer() {
		return server;
	}
}
