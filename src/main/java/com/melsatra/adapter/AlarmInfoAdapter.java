/*
 * Adapts alarm infos to rows, keeping its own list that notifyDataSetChanged(list) refills. Each
 * row looks up the camera in NVDeviceNodeManager for its name, falling back to the camera id. It
 * then asks LoadHelper to load the cover by its key with the client manager given at construction.
 * A delete mode disables every row for item clicks.
 */
package com.melsatra.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.loadImage.LoadHelper;
import com.melsatra.manager.NVDeviceNodeManager;
import com.ppvue.R;

import java.util.ArrayList;
import java.util.List;

/** Alarm summary rows: camera name, date and the cover image from S3. */
public class AlarmInfoAdapter extends BaseAdapter {

	private final Activity activity;
	private final AmazonClientManager clientManager;
	/**
	 * getData returns this list itself, not a copy, so changes made through it show after the next
	 * notify.
	 */
	private final List<NVDeviceAlarmInfo> data = new ArrayList<NVDeviceAlarmInfo>();
	private boolean deleteMode;

	public AlarmInfoAdapter(Activity activity, AmazonClientManager clientManager) {
		this.activity = activity;
		this.clientManager = clientManager;
	}

	/** In delete mode the rows open nothing. */
	public void isDeleteMode(boolean deleteMode) {
		this.deleteMode = deleteMode;
		notifyDataSetChanged();
	}

	public List<NVDeviceAlarmInfo> getData() {
		return data;
	}

	public void notifyDataSetChanged(List<NVDeviceAlarmInfo> list) {
		data.clear();
		// A null list leaves the adapter empty.
		if (list != null) {
			data.addAll(list);
		}
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// While delete mode is on, every row reports disabled, so the list sends no item clicks.
		return !deleteMode;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the alarm id.
		return data.get(position).alarmID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every field is set again on each call.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_alarm_info, parent, false);
		}
		NVDeviceAlarmInfo info = data.get(position);
		NVDeviceNode node = NVDeviceNodeManager.getNVDevice(info.cameraID);
		// For example, camera 57 that the manager does not know, or knows without a name, shows
		// "57".
		String name = node != null && node.deviceName != null ? node.deviceName : String.valueOf(info.cameraID);
		((TextView) convertView.findViewById(R.id.alarm_name_tv)).setText(name);
		((TextView) convertView.findViewById(R.id.alarm_date_tv)).setText(info.date);
		// Called on every bind, so a recycled row's image view is handed the new key.
		LoadHelper.getInstance().loadImage(clientManager, info.imageKey,
				(ImageView) convertView.findViewById(R.id.alarm_cover_iv));
		return convertView;
	}
}
