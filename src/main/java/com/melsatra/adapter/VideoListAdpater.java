/*
 * Shows the events from NVAlarmManager as rows, each with its time and an image that LoadHelper
 * loads with VideoListActivity's client manager. In edit mode each row also has a check box. Check
 * state lives in the checked list rather than in the views, so recycled rows show the right state.
 * The constructor registers the adapter with NVAlarmManager.
 */
package com.melsatra.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.VideoListActivity;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.loadImage.LoadHelper;
import com.melsatra.manager.NVAlarmManager;
import com.ppvue.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Event rows of the current alarm's camera (NVAlarmManager's event list): time and image, and a check box in edit mode. */
public class VideoListAdpater extends BaseAdapter {

	private final Activity activity;
	/**
	 * The list that NVAlarmManager.getEventList returns, taken once in the constructor.
	 */
	private final List<NVDeviceEvent> events;
	/**
	 * Event times are read as epoch milliseconds and shown in the phone's time zone; Locale.US
	 * keeps ASCII digits whatever the phone's language.
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private final List<NVDeviceEvent> checked = new ArrayList<NVDeviceEvent>();
	private boolean editing;
	private final View.OnClickListener checkListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The event is removed first and added back only if checked, so a click never lists an
			// event twice.
			checked.remove(v.getTag());
			if (((CheckBox) v).isChecked()) {
				checked.add((NVDeviceEvent) v.getTag());
			}
		}
	};

	public VideoListAdpater(Activity activity) {
		this.activity = activity;
		events = NVAlarmManager.getNVAlarmManager().getEventList();
		NVAlarmManager.getNVAlarmManager().setEventAdapter(this);
	}

	/** Shows or hides the check boxes; leaving edit mode clears the checks. */
	public void setEdit(boolean edit) {
		editing = edit;
		// Entering edit mode also starts with no checks.
		checked.clear();
		notifyDataSetChanged();
	}

	public void checkAll() {
		checked.clear();
		// Clearing first keeps each event in checked only once.
		checked.addAll(events);
		notifyDataSetChanged();
	}

	public List<NVDeviceEvent> getChecked() {
		// A copy, so changes to the result leave the selection as it is.
		return new ArrayList<NVDeviceEvent>(checked);
	}

	@Override
	public int getCount() {
		return events.size();
	}

	@Override
	public Object getItem(int position) {
		return events.get(position);
	}

	@Override
	public long getItemId(int position) {
		return events.get(position).eventID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_video_list, parent, false);
		}
		NVDeviceEvent event = events.get(position);
		((TextView) convertView.findViewById(R.id.event_time_tv)).setText(timeFormat.format(new Date(event.time)));
		CheckBox box = (CheckBox) convertView.findViewById(R.id.event_cb);
		box.setVisibility(editing ? View.VISIBLE : View.GONE);
		// The check is restored from checked, since the row may have shown another event before.
		box.setChecked(checked.contains(event));
		// The tag tells the shared listener which event the box belongs to.
		box.setTag(event);
		box.setOnClickListener(checkListener);
		LoadHelper.getInstance().loadImage(VideoListActivity.clientManager, event.imageKey,
				(ImageView) convertView.findViewById(R.id.event_image_iv));
		return convertView;
	}
}
