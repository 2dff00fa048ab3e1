/*
 * Process-wide holder for state that screens pass to each other: the device node being viewed and
 * whether it belongs to the user, the doorbell node and event being answered, and whether ads
 * show. getInstance creates the single instance lazily under the class lock. The setters and
 * getters take no lock. Values stay until they are overwritten, and nothing here clears them.
 */
package com.melsatra.manager;

import android.content.Context;

import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

public class NVAppManager {
	private static NVAppManager instance;

	private NVDeviceNode currentDeviceNode;
	private boolean currentDeviceMine;
	private NVDeviceNode doorBellNode;
	private NVDeviceEvent.ParamDoorBellV2 doorBellEvent;
	private boolean showAds = true;

	public static synchronized NVAppManager getInstance() {
		if (instance == null) {
			instance = new NVAppManager();
		}
		return instance;
	}

	/**
	 * True when the smallest screen side is at least 600 dp; that value does not change with
	 * orientation, so a phone in landscape still is not a pad.
	 */
	public boolean isPad() {
		return NVApp.app.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** Login mode was chosen at start (NVApp.startAPP) and a user credential is held. */
	public boolean isLoginMode(Context context) {
		return context.getSharedPreferences(NVApp.SP_NAME, Context.MODE_PRIVATE).getBoolean(NVApp.KEY_LOGIN_MODE, false)
				&& NVRestFactory.getKeyManager().loadUserCredential() != null;
	}

	public NVDeviceNode getCurrentDeviceNode() {
		return currentDeviceNode;
	}

	/**
	 * The node and its ownership flag are set together, so isCurrentDeviceMine always describes
	 * the node getCurrentDeviceNode returns.
	 */
	public void setCurrentDeviceNode(NVDeviceNode node, boolean isMine) {
		currentDeviceNode = node;
		currentDeviceMine = isMine;
	}

	public boolean isCurrentDeviceMine() {
		return currentDeviceMine;
	}

	public void setCurrentDoorBellNode(NVDeviceNode node, NVDeviceEvent.ParamDoorBellV2 event) {
		doorBellNode = node;
		doorBellEvent = event;
	}

	public NVDeviceNode getCurrentDoorBellNode() {
		return doorBellNode;
	}

	public NVDeviceEvent.ParamDoorBellV2 getCurrentDoorBellEvent() {
		return doorBellEvent;
	}

	public void setShowAds(boolean showAds) {
		this.showAds = showAds;
	}

	public boolean isShowAds() {
		return showAds;
	}
}
