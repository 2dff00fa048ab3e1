/*
 * One album entry, shown by TimeAlbumFragment as a device name and a date.
 */
package com.melsatra.common.webapi.pojo.device;

public class NVTimeAlbum {
	public long deviceID;
	public String deviceName;
	/** "yyyy-MM-dd" */
	public String date;
}
