/*
 * Event record of a device, paged and deleted by NVAlarmManager, which matches events by eventID;
 * the nested types hold a door-bell payload and the event kinds.
 */
package com.melsatra.common.webapi.pojo.device;

public class NVDeviceEvent {
	public long eventID;
	public long deviceID;
	/** Epoch ms. */
	public long time;
	/** S3 key of the image. */
	public String imageKey;
	public String type;

	/** The door-bell ring carried by a push message. */
	public static class ParamDoorBellV2 {
		public long deviceID;
		public long time;
		public String imageKey;
	}

	public enum NVDeviceEventType {
		MOTION, DOOR_BELL, DOOR_BELL_V2
	}
}
