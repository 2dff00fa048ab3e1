/*
 * Plain device record; CamraSettingFragment shows its name and time zone.
 */
package com.melsatra.common.webapi.pojo.device;

/** A camera or other device; a local one (on this phone only) has no serverAddr. */
public class NVDeviceNode {
	public long deviceID;
	public String serialNumber;
	public String serverAddr;
	public String deviceName;
	public String currentFirmware;
	public String timeZone;
	public boolean autoSyncTime;
	public boolean hasNewEvent;
}
