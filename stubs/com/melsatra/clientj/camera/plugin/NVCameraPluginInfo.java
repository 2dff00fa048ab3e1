// Stand-in for the camera control library: what a camera answers to a short message; the app reads nothing from it.
package com.melsatra.clientj.camera.plugin;

public class NVCameraPluginInfo {
}
