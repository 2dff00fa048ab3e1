/*
 * Overlay whose buttons forward clicks to views of the host activity by id, and which hides itself
 * after a delay. A single hide task is removed before each reschedule, so only the latest timer
 * counts.
 */
package com.melsatra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ppvue.R;

/**
 * The control bar over the landscape video. Its live and replay buttons press the player page's own
 * ones, which are hidden in landscape.
 */
public class VideoControlFragment extends Fragment implements View.OnClickListener {
	private final Handler handler = new Handler();
	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.GONE);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.video_control_layout, container, false);
		view.findViewById(R.id.control_live_tv).setOnClickListener(this);
		view.findViewById(R.id.control_replay_tv).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Any click other than live counts as replay; only these two views get this listener.
		int target = v.getId() == R.id.control_live_tv ? R.id.ocam_live_button_id : R.id.ocam_replay_button_id;
		// The host activity must contain both target ids, because findViewById returns null for a
		// missing one.
		getActivity().findViewById(target).performClick();
	}

	public void setVisibility(int visibility) {
		if (getView() != null) {
			getView().setVisibility(visibility);
		}
	}

	/** Shows the bar and hides it after ms. */
	public void startHiddenTask(Activity activity, int ms) {
		// Cancelling first restarts the countdown: a call at t=0 with 3000 and a second at t=2000
		// with 3000 hide the bar at t=5000.
		handler.removeCallbacks(hideTask);
		setVisibility(View.VISIBLE);
		handler.postDelayed(hideTask, ms);
	}

	public void stopHiddenTask() {
		handler.removeCallbacks(hideTask);
	}
}
