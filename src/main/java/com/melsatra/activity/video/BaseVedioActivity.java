/*
 * Base of the player screens: it picks the camera node by mode, puts a CamPlayFragment into the
 * video container, and drives the live/replay and setting views of the control bar. Subclasses
 * call onCreate first and initVideoView after it, because initVideoView reads cameraNode. The
 * control bar methods act only once findControlButtonView has set controlView. Replay turns a
 * picked time of day into epoch milliseconds for the fragment, while resetLive hands the node back
 * to it. NetViewApp is given the fragment as its background video.
 */
package com.melsatra.activity.video;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melsatra.MySmartDeviceSettingActivity;
import com.melsatra.android.media.player.fragment.CamPlayFragment;
import com.melsatra.app.DeviceType;
import com.melsatra.app.NetViewApp;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.fragment.VideoControlFragment;
import com.melsatra.manager.NVAppManager;
import com.ppvue.R;

import java.util.Calendar;

/**
 * The player screens. The Intent extra "key_mode" says whose camera plays: 12 own, 13 a friend's,
 * 14 the door bell that rang (its node and ring event come from NVAppManager).
 */
public class BaseVedioActivity extends FragmentActivity {
	/**
	 * The player fragment, set by initVideoView; replay and resetLive use it, so initVideoView
	 * must run before them.
	 */
	CamPlayFragment video;
	/**
	 * The ring event, set only in mode 14 and null otherwise.
	 */
	NVDeviceEvent.ParamDoorBellV2 bell;
	NVDeviceNode cameraNode;
	/**
	 * The key_mode extra, or 0 when it is absent.
	 */
	int mode;
	int romVer;
	/**
	 * Set by subclasses through setVideoControlFragment, and hidden when the controls move to the
	 * portrait rows.
	 */
	VideoControlFragment videoControlFragment;
	// The landscape control bar's view while it holds the controls; null in portrait.
	View controlView;
	/**
	 * True while live plays; showLiveOrReplay disables the control of the current mode.
	 */
	boolean isLive = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An absent extra gives 0, which takes the else branch, as 12 and 13 do.
		mode = getIntent().getIntExtra("key_mode", 0);
		if (mode == 14) {
			cameraNode = NVAppManager.getInstance().getCurrentDoorBellNode();
			bell = NVAppManager.getInstance().getCurrentDoorBellEvent();
		} else {
			cameraNode = NVAppManager.getInstance().getCurrentDeviceNode();
		}
	}

	void initVideoView() {
		FragmentManager fm = getSupportFragmentManager();
		// After a re-creation the fragment manager has already restored the player into the
		// container, so it is reused rather than added twice.
		video = (CamPlayFragment) fm.findFragmentById(R.id.video_container);
		if (video == null) {
			video = new CamPlayFragment();
			// commit runs later, so the new fragment may not be attached yet when changeDeviceNode
			// is called below.
			fm.beginTransaction().add(R.id.video_container, video).commit();
		}
		if (cameraNode != null) {
			video.changeDeviceNode(cameraNode);
		}
		NetViewApp.nvApp.setBackgroundVideo(video);
	}

	boolean isMyDevice() {
		return mode == 12;
	}

	void setVideoControlFragment(VideoControlFragment fragment) {
		videoControlFragment = fragment;
	}

	/** fragment is the landscape control bar, or null when the portrait rows hold the controls. */
	void findControlButtonView(VideoControlFragment fragment) {
		controlView = fragment == null ? null : fragment.getView();
		// Only the portrait case hides the landscape bar fragment; since controlView is null then,
		// the control methods do nothing.
		if (fragment == null && videoControlFragment != null) {
			videoControlFragment.setVisibility(View.GONE);
		}
		showLiveOrReplay();
	}

	/** Live/replay is for own cameras only, and never for a door bell. */
	void setShieldingFunction(NVDeviceNode node, boolean isMine) {
		if (controlView != null) {
			// For example, an own camera whose firmware DeviceType reads as a door bell hides the
			// play row, and so does any friend's camera.
			boolean canReplay = isMine && node != null && !DeviceType.isDoorBell(node.currentFirmware);
			controlView.findViewById(R.id.control_play_ll).setVisibility(canReplay ? View.VISIBLE : View.GONE);
		}
	}

	void setLiveOrReplayChanageView(boolean isLive) {
		this.isLive = isLive;
		showLiveOrReplay();
	}

	// The control bar offers the mode that is not playing.
	private void showLiveOrReplay() {
		if (controlView != null) {
			controlView.findViewById(R.id.control_live_tv).setEnabled(!isLive);
			controlView.findViewById(R.id.control_replay_tv).setEnabled(isLive);
		}
	}

	void resetLive() {
		if (cameraNode != null) {
			video.changeDeviceNode(cameraNode);
		}
	}

	/** Asks for a time of the last 24 hours and replays from it. */
	void gotoReplayActivity() {
		// The picker opens at the current time, in 24-hour format (the last argument is true).
		Calendar now = Calendar.getInstance();
		new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				Calendar c = Calendar.getInstance();
				// Today's date is kept and only the time of day is replaced, with seconds and
				// milliseconds zeroed.
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, minute);
				c.set(Calendar.SECOND, 0);
				c.set(Calendar.MILLISECOND, 0);
				// A time later than now means that time yesterday.
				if (c.getTimeInMillis() > System.currentTimeMillis()) {
					// For example, at 09:00 picking 22:30 gives 22:30 of the day before, while
					// picking 08:15 stays on today.
					c.add(Calendar.DAY_OF_MONTH, -1);
				}
				// The fragment gets the start as epoch milliseconds.
				video.replay(c.getTimeInMillis());
			}
		}, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show();
	}

	void gotoSettingActivity() {
		startActivity(new Intent(this, MySmartDeviceSettingActivity.class));
	}

	/** The video fills a landscape screen; in portrait it spans the width at 16:9. */
	void setVedioSize(int screenHeight, int screenWidth) {
		View box = findViewById(R.id.video_container);
		ViewGroup.LayoutParams lp = box.getLayoutParams();
		// Width above height means landscape, where the container fills its parent.
		if (screenWidth > screenHeight) {
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			lp.width = screenWidth;
			// For example, a portrait screen 1080 wide gives 1080 x 607, the integer division
			// dropping the .5.
			lp.height = screenWidth * 9 / 16;
		}
		// Setting the params again makes the container lay out at the new size.
		box.setLayoutParams(lp);
	}

	/** Names the playing device; its settings are offered only for own devices. */
	void setStateView(NVDeviceNode node, boolean isMine) {
		((TextView) findViewById(R.id.video_name_tv)).setText(node.deviceName);
		// INVISIBLE, unlike GONE, keeps the space the setting button takes in the layout.
		findViewById(R.id.setting_tv_cb).setVisibility(isMine ? View.VISIBLE : View.INVISIBLE);
	}
}
