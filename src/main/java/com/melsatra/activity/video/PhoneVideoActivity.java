/*
 * Phone-screen video player screen that shows a camera's live stream, lets the owner switch to
 * replay, and pages between two panels in a ViewFlipper. onCreate registers a home-key receiver,
 * wires the views, sizes the video from the display metrics and then schedules delayed playback in
 * firstPlay. Swipes, the two triangle buttons and the live/replay radio group drive the flipper
 * and playback, with curPage tracking which panel is shown. Rotation hides or restores the
 * portrait-only views. The needClose flag lets onPause skip releasing the video when the settings
 * button was the cause of leaving.
 */
package com.melsatra.activity.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.belvenix.echocancelling.Standardization;
import com.melsatra.AudioDebugActivity;
import com.melsatra.app.DeviceType;
import com.melsatra.app.NetViewApp;
import com.melsatra.fragment.VideoControlFragment;
import com.melsatra.manager.NVAppManager;
import com.ppvue.R;

public class PhoneVideoActivity extends BaseVedioActivity {
	ViewFlipper mViewFlipper;
	GestureDetector detector;
	FragmentManager fragmentManager;
	/**
	 * Holds FIRSTPAGE or SECONDPAGE once initView runs. onFling reads it so that a swipe only
	 * moves toward the panel that is not showing.
	 */
	int curPage=0;
	private final int FIRSTPAGE=101;
	private final int SECONDPAGE=102;
	RadioButton liveRB,replayRB;
	RadioGroup selectRadioGroup;
	View triangle_left_id, triangle_right_id;
	VideoControlFragment videoControlFragment;
	View flagView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_player_layout);
		// Unregistered in onDestroy. While registered, a home or recent-apps press closes the
		// player through close().
		registerReceiver(mHomeKeyEventReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		initVideoView();
		initView();
		initMyOrFriendView();
		setVideoSize();
		// Must run after initView, because the replay branch uses selectRadioGroup and
		// checkListener.
		firstPlay();
		findViewById(R.id.code_tv).setVisibility(View.GONE);
		findViewById(R.id.code_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AudioDebugActivity.start(PhoneVideoActivity.this);
				video.releaseVideo();
			}
		});
	}

	/**
	 * Each request runs on a worker thread that sleeps one second and then posts the playback call
	 * to the UI thread. If both bell and a time are present, two such threads start independently.
	 */
	private void firstPlay() {
		if(bell != null) {
			new Thread(new Runnable() {
				public void run() {
					try {Thread.sleep(1000);
					} catch (InterruptedException e) {e.printStackTrace();}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							video.play(bell);
						}});
				}}).start();
		}
		
		if(getIntent() != null) {
			// A missing extra yields 0, so 0 means no replay was requested.
			final long time = getIntent().getLongExtra("time", 0);
			if(time != 0) {
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(1000);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if( video.canStartPickReplay() ) {
										// The listener is detached while the replay button is
										// checked, so checkListener does not also run
										// gotoReplayActivity. replay(time) is called directly
										// instead, and the listener is then reattached.
										selectRadioGroup.setOnCheckedChangeListener(null);
										selectRadioGroup.check(R.id.ocam_replay_button_id);
										selectRadioGroup.setOnCheckedChangeListener(checkListener);
										video.replay(time);
										setLiveOrReplayChanageView(false);
									}else{
										// The listener stays attached here, so a change of
										// selection goes through checkListener's live branch.
										selectRadioGroup.check(R.id.ocam_live_button_id);
									}
								}});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}}}).start();
			}
		}
	}

	/**
	 * Key mode 12 marks a replay start. firstPlay reads the time extra to seek there.
	 */
	public static void startActivityForReplay(Activity act, long time) {
		Intent i = new Intent(act, PhoneVideoActivity.class);
		i.putExtra("time", time);
		i.putExtra("key_mode", 12);
		act.startActivity(i);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView() {
		// The fragment comes from the layout and is handed to the base class before any control
		// setup. It is hidden at the end of initView because the screen starts in portrait layout.
		videoControlFragment = (VideoControlFragment) getSupportFragmentManager().findFragmentById(R.id.camra_player_control);
		super.setVideoControlFragment(videoControlFragment);
		findViewById(R.id.ocam_back_id).setOnClickListener(clickListener);
		findViewById(R.id.ocam_setting_id).setOnClickListener(clickListener);
		// Settings appear only for the user's own device. INVISIBLE keeps the button's space in
		// the layout, unlike GONE.
		if(isMyDevice()) {
			findViewById(R.id.ocam_setting_id).setVisibility(View.VISIBLE);
		}else {
			findViewById(R.id.ocam_setting_id).setVisibility(View.INVISIBLE);
		}
		liveRB = (RadioButton) findViewById(R.id.ocam_live_button_id);
		replayRB = (RadioButton) findViewById(R.id.ocam_replay_button_id);
		mViewFlipper = (ViewFlipper) findViewById(R.id.ocam_scroll_vf);
		curPage = FIRSTPAGE;
		triangle_right_id = findViewById(R.id.triangle_right_id);
		triangle_right_id.setOnClickListener(clickListener);
		triangle_left_id = findViewById(R.id.triangle_left_id);
		triangle_left_id.setOnClickListener(clickListener);
		detector = new GestureDetector(this, new MyGestureListener());
		mViewFlipper.setLongClickable(true);
		// Returning false lets the flipper keep its own touch handling while the detector still
		// sees every event for flings.
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(v.getId() != R.id.ocam_scroll_vf) {
					flagView = v;
				}
				detector.onTouchEvent(event);
				return false;
			}
		});
		selectRadioGroup = (RadioGroup) findViewById(R.id.play_rg);
		selectRadioGroup.setOnCheckedChangeListener(checkListener );
		//just for door bell
		if(cameraNode != null && DeviceType.isDoorBell(cameraNode.currentFirmware)) {
			selectRadioGroup.setVisibility(View.GONE);
			Standardization.needStandardizationDialog(this);
		}
		videoControlFragment.setVisibility(View.GONE);
	}

	private void initMyOrFriendView() {
		// For a friend's device the second panel and its arrow are hidden, and removing the touch
		// listener disables swiping. Viewers are limited to the first panel and live play.
		if(!isMyDevice()) {
			triangle_right_id.setVisibility(View.GONE);
			findViewById(R.id.pageTwo).setVisibility(View.GONE);
			mViewFlipper.setOnTouchListener(null);
			selectRadioGroup.setVisibility(View.GONE);
		}
	}

	public static void startRingCameraPlay(Activity act) {
		Intent i = new Intent();
		i.setClass(act, PhoneVideoActivity.class);
		i.putExtra("key_mode", 14);
		act.startActivity(i);
	}

	/**
	 * Choosing replay only proceeds when video.canStartPickReplay() allows it. Otherwise the group
	 * is set back to live, which calls this listener again with the live id and resets live play.
	 */
	RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId == R.id.ocam_live_button_id) {
				resetLive();
				setLiveOrReplayChanageView(true);
			}else {
				if(video.canStartPickReplay()) {
					gotoReplayActivity();
					setLiveOrReplayChanageView(false);
				}else {
					selectRadioGroup.check(R.id.ocam_live_button_id);
				}
			}
		}
	};

	/**
	 * The two scroll methods are mirror images. Each hides the arrow that points toward the panel
	 * now shown, sets matching in and out animations, flips one step and updates curPage.
	 */
	public void scrollLeft2Right(){
		triangle_left_id.setVisibility(View.GONE);
		triangle_right_id.setVisibility(View.VISIBLE);
		mViewFlipper.clearAnimation();
		mViewFlipper.setInAnimation(getApplicationContext(), R.anim.in_left2right);
		mViewFlipper.setOutAnimation(getApplicationContext(), R.anim.out_left2right);
		mViewFlipper.showPrevious();
		curPage = FIRSTPAGE;
	}
	public void scrollRight2Left() {
		triangle_right_id.setVisibility(View.GONE);
		triangle_left_id.setVisibility(View.VISIBLE);
		mViewFlipper.clearAnimation();
		mViewFlipper.setInAnimation(getApplicationContext(), R.anim.in_right2left);
		mViewFlipper.setOutAnimation(getApplicationContext(), R.anim.out_right2left);
		mViewFlipper.showNext();
		curPage = SECONDPAGE;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		setVideoSize();
		super.onConfigurationChanged(newConfig);
		// Landscape hides the title, info, flipper and ad areas and starts the fragment's
		// auto-hide after 3000 ms. Portrait restores those views and stops the hide task.
		updateContrlView(newConfig);
	}
	private void updateContrlView(Configuration config) {
		//横屏
		if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			super.findControlButtonView(videoControlFragment);
			super.setShieldingFunction(cameraNode,isMyDevice());
			findViewById(R.id.ocam_title_ll).setVisibility(View.GONE);
			findViewById(R.id.ocam_info_ll).setVisibility(View.GONE);
			findViewById(R.id.ocam_scroll_vf).setVisibility(View.GONE);
			findViewById(R.id.ocam_layout_ad_ll).setVisibility(View.GONE);
			videoControlFragment.startHiddenTask(this, 3*1000);
		}else {
			super.findControlButtonView(null);
			super.setShieldingFunction(cameraNode,isMyDevice());
			findViewById(R.id.ocam_title_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.ocam_info_ll).setVisibility(View.VISIBLE);
			findViewById(R.id.ocam_scroll_vf).setVisibility(View.VISIBLE);
			findViewById(R.id.ocam_layout_ad_ll).setVisibility(View.VISIBLE);
			videoControlFragment.stopHiddenTask();
		}
	}
	private void setVideoSize() {
		DisplayMetrics dm = new DisplayMetrics();
		// For example, a portrait display of 1080×1920 gives width 1080 and height 1920, so
		// setVedioSize receives (1920, 1080).
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		//因为在横屏的情况下，UI在布局文件中，是已横屏的模式摆放的，所以在竖屏的情况下我们需要宽高调换才能正确显示
		setVedioSize(dm.heightPixels, dm.widthPixels);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mHomeKeyEventReceiver != null) {
			unregisterReceiver(mHomeKeyEventReceiver);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A single skipped pause resets the flag, so the next pause releases the video again.
		if(needClose)
			playCancel();
		else
			needClose = true;
	}
	
	private void playCancel() {
		// Talk and recording are stopped before the video is released.
		video.stopTalk();
		video.stopVideoRecord();
        video.releaseVideo();
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean checked = false;
			if(v instanceof CheckBox) 
				checked = ((CheckBox) v).isChecked();
			switch (v.getId()) {
			case R.id.triangle_right_id:
				scrollRight2Left();
				break;
			case R.id.ocam_back_id:
				close();
				break;
			case R.id.ocam_setting_id:
				// Cleared before navigating so the following onPause keeps the stream alive while
				// settings are open.
				needClose = false;
				gotoSettingActivity();
				break;
			case R.id.triangle_left_id:
				scrollLeft2Right();
				break;
			default:
				break;
			}
		}
	};
	
	boolean needClose = true;
	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			flagView = null;
			// In mode 13, flings are consumed without changing panels.
			if(mode == 13) return true;
			// The threshold is 600 pixels per second. For example, on the first panel with
			// velocityX -800, e1.x 500 and e2.x 200, the change in x is -300, so the view moves to
			// the second panel. A rightward fling on the second panel moves back.
			if(Math.abs(velocityX) > 600) {
				if(e2.getX() - e1.getX() > 0 && curPage == SECONDPAGE) {
					scrollLeft2Right();
				}else if(e2.getX() - e1.getX() < 0 && curPage == FIRSTPAGE) {
					scrollRight2Left();
				}
			}
			return true;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean ret = false;
			// Returns false unless flagView was set, and clears the flag on each call.
			if(flagView == null) return ret;
			flagView = null;
			ret = super.onSingleTapUp(e);
			return ret;
		}
	}
	
	/**
	 * Besides stopping playback, close clears the app's current door-bell node and its background
	 * video before finishing the activity.
	 */
	private void close() {
		playCancel();
		NVAppManager.getInstance().setCurrentDoorBellNode(null, null);
		NetViewApp.nvApp.closeBackgroundVideo();
		finish();
	}
	
	private BroadcastReceiver mHomeKeyEventReceiver = new BroadcastReceiver() {
		String SYSTEM_REASON = "reason";
		String SYSTEM_HOME_KEY = "homekey";
		String SYSTEM_HOME_KEY_LONG = "recentapps";
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
				String reason = intent.getStringExtra(SYSTEM_REASON);
				// Both the home and recent-apps reasons close the player. Other reasons for
				// closing system dialogs are ignored.
				if(TextUtils.equals(reason, SYSTEM_HOME_KEY)) {
					close();
				}else if(TextUtils.equals(reason, SYSTEM_HOME_KEY_LONG)) {
					close();
				}
			}
		}
	};
}
