/*
 * Listed and deleted by NVAlarmManager, which matches entries by alarmID.
 */
package com.melsatra.common.webapi.pojo.device;

/** The alarms of one camera on one day. */
public class NVDeviceAlarmInfo {
	public long alarmID;
	public long cameraID;
	/** "yyyy-MM-dd" */
	public String date;
	/** S3 key of the cover image. */
	public String imageKey;
}
