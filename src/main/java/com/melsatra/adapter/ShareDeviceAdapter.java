/*
 * Lists the devices shared with the user, with the same row layout and binding as MyDeviceAdapter.
 * notifyDataSetChanged(list) takes a copy, so later changes to the caller's list do not reach the
 * rows until the next call.
 */
package com.melsatra.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.util.ArrayList;
import java.util.List;

/** Rows of the devices shared with the user; taps are handled by the list's own item listeners. */
public class ShareDeviceAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private List<NVDeviceNode> nodes = new ArrayList<NVDeviceNode>();

	public ShareDeviceAdapter(Activity activity) {
		inflater = LayoutInflater.from(activity);
	}

	public void notifyDataSetChanged(List<NVDeviceNode> list) {
		// A null list leaves the adapter empty.
		nodes = list != null ? new ArrayList<NVDeviceNode>(list) : new ArrayList<NVDeviceNode>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return nodes.size();
	}

	@Override
	public NVDeviceNode getItem(int position) {
		return nodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Unlike MyDeviceAdapter, no click listener is set on the row, so the ListView's own item
		// listeners receive the taps.
		return MyDeviceAdapter.bindRow(inflater, convertView, parent, getItem(position));
	}
}
