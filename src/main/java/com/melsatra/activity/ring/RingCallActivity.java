/*
 * Shows an incoming door bell call with the ringing device's name from NVAppManager and two
 * buttons. Answer opens the ring player through PhoneVideoActivity.startRingCameraPlay. Either
 * button then closes this screen.
 */
package com.melsatra.activity.ring;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsatra.activity.video.PhoneVideoActivity;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.ppvue.R;

/** A door bell rings: answer plays it, hang up closes. */
public class RingCallActivity extends Activity implements View.OnClickListener {

	public static void startRingCallActivity(Context context) {
		Intent intent = new Intent(context, RingCallActivity.class);
		// Starting an activity from a context that is not an activity, such as a service or
		// receiver, requires FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ring_call);
		NVDeviceNode node = NVAppManager.getInstance().getCurrentDoorBellNode();
		// With no current door bell node, the name view keeps the text from the layout.
		if (node != null) {
			((TextView) findViewById(R.id.ring_device_tv)).setText(node.deviceName);
		}
		findViewById(R.id.ring_answer_btn).setOnClickListener(this);
		findViewById(R.id.ring_hangup_btn).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ring_answer_btn) {
			PhoneVideoActivity.startRingCameraPlay(this);
		}
		// This runs for both buttons, so the call screen is gone after answering too.
		finish();
	}
}
