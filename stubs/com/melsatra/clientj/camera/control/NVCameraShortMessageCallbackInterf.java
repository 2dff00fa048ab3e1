// Stand-in for the camera control library: the answer to a short message (command) sent to a camera.
package com.melsatra.clientj.camera.control;

import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.webapi.exception.NVAPIException;

public interface NVCameraShortMessageCallbackInterf {
	void sendStarting();

	void sendScuess(NVCameraPluginInfo info);

	void onError(NVAPIException e);
}
