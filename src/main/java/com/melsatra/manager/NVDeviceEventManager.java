/*
 * Only a namespace for the callback interface through which alarm and event requests report start,
 * list, delete and error results.
 */
package com.melsatra.manager;

import com.melsatra.clientj.webapi.exception.NVAPIException;

/** Holds the callback type of the alarm and event requests (NVAlarmManager). */
public class NVDeviceEventManager {

	/** Every method runs on the UI thread. */
	public interface onRequstCallBack {
		void onUIStart();

		void onUIGetListScuess();

		void onUIDeleteScuess(Object delList);

		void onUIError(NVAPIException e);
	}
}
