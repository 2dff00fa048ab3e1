/*
 * Shows the current device's name and time zone. The device is taken from NVAppManager when the
 * view is created and can be replaced with change. The fields are redrawn on every resume, so
 * edits made in TimeZoneActivity appear on return.
 */
package com.melsatra.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsatra.TimeZoneActivity;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.ppvue.R;

/** A device's settings: its name and a time-zone row that opens TimeZoneActivity. */
public class CamraSettingFragment extends Fragment {
	private NVDeviceNode node;
	private TextView nameTv, zoneTv;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.camra_setting_layout, container, false);
		nameTv = (TextView) view.findViewById(R.id.setting_name_tv);
		zoneTv = (TextView) view.findViewById(R.id.setting_zone_tv);
		view.findViewById(R.id.setting_time_zone_ll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// TimeZoneActivity works on the current device.
				if (node != null) {
					startActivity(new Intent(getActivity(), TimeZoneActivity.class));
				}
			}
		});
		// onResume always follows onCreateView, so show runs with both the node and the views set.
		node = NVAppManager.getInstance().getCurrentDeviceNode();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// TimeZoneActivity may have changed the zone.
		show();
	}

	/**
	 * Works only while the view exists; getView() is null before onCreateView and after the view
	 * is destroyed.
	 */
	public void setBackOnClikListener(View.OnClickListener listener) {
		getView().findViewById(R.id.setting_back_tv).setOnClickListener(listener);
	}

	public void change(NVDeviceNode node) {
		this.node = node;
		show();
	}

	private void show() {
		// nameTv is null until onCreateView, so a change() made earlier only stores the node for
		// onResume to show.
		if (node != null && nameTv != null) {
			nameTv.setText(node.deviceName);
			zoneTv.setText(node.timeZone);
		}
	}
}
