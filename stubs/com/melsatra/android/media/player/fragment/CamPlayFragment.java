// Stand-in for the camera's video player fragment (the player library). It shows no video: its view is a
// text naming the device and what is playing (live, replay from a time, a ring, released), and it keeps the
// time zone and auto-sync that the camera would keep.
package com.melsatra.android.media.player.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsatra.clientj.camera.control.NVCameraShortMessageCallbackInterf;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CamPlayFragment extends Fragment {
	public static final int ERROR_NOT_CONNECTED = 2001;

	private NVDeviceNode node;
	private boolean playing;
	private String state = "";
	private TextView stateView;
	/** The camera's whole-hour zone and whether it follows the phone's time. */
	public int timeZone;
	public boolean autoSyncTime;
	public long syncedTime;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		stateView = new TextView(getActivity());
		stateView.setTextColor(Color.WHITE);
		stateView.setBackgroundColor(Color.BLACK);
		show();
		return stateView;
	}

	/** Points the player at a device and plays it live. */
	public void changeDeviceNode(NVDeviceNode node) {
		this.node = node;
		setState(node != null, "live");
	}

	public void play(NVDeviceEvent.ParamDoorBellV2 bell) {
		setState(node != null, "ring at " + format(bell.time));
	}

	public void replay(long time) {
		setState(node != null, "replay from " + format(time));
	}

	public boolean canStartPickReplay() {
		return playing;
	}

	public void stopTalk() {
	}

	public void stopVideoRecord() {
	}

	public void releaseVideo() {
		setState(false, "released");
	}

	public void changeTimeZone(int hours, NVCameraShortMessageCallbackInterf callback) {
		if (send(callback)) {
			timeZone = hours;
			callback.sendScuess(new NVCameraPluginInfo());
		}
	}

	public void syncTime(boolean auto, long time, NVCameraShortMessageCallbackInterf callback) {
		if (send(callback)) {
			autoSyncTime = auto;
			syncedTime = time;
			callback.sendScuess(new NVCameraPluginInfo());
		}
	}

	/** A message reaches the camera only while it plays. */
	private boolean send(NVCameraShortMessageCallbackInterf callback) {
		if (!playing) {
			callback.onError(new NVAPIException("The camera is not connected.", ERROR_NOT_CONNECTED));
			return false;
		}
		callback.sendStarting();
		return true;
	}

	private void setState(boolean playing, String state) {
		this.playing = playing;
		this.state = state;
		show();
	}

	private void show() {
		if (stateView != null) {
			stateView.setText(node == null ? "" : node.deviceName + ": " + state);
		}
	}

	private static String format(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}
}
