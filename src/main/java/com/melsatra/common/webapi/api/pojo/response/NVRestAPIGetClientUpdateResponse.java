/*
 * Server answer that describes the latest client version by code, name and note.
 */
package com.melsatra.common.webapi.api.pojo.response;

public class NVRestAPIGetClientUpdateResponse {
	public ClientVersion clientVersion;

	public static class ClientVersion {
		public int vcode;
		public String vname;
		public String note;
	}
}
