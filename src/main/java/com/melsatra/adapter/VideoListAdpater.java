package com.melsatra.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.VideoListActivity;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.loadImage.LoadHelper;
import com.melsatra.manager.NVAlarmManager;
import com.ppvue.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Event rows of the current alarm's camera (NVAlarmManager's event list): time and image. */
public class VideoListAdpater extends BaseAdapter {

	private final Activity activity;
	private final List<NVDeviceEvent> events;
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	public VideoListAdpater(Activity activity) {
		this.activity = activity;
		events = NVAlarmManager.getNVAlarmManager().getEventList();
		NVAlarmManager.getNVAlarmManager().setEventAdapter(this);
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
		LoadHelper.getInstance().loadImage(VideoListActivity.clientManager, event.imageKey,
				(ImageView) convertView.findViewById(R.id.event_image_iv));
		return convertView;
	}
}
