/*
 * Shows the devices of an NVDeviceNodeManager as rows and forwards taps and long presses, with the
 * node, to one listener. Count and items are read from the manager on each call, so a rebind shows
 * its current content. bindRow is shared with ShareDeviceAdapter, so both lists fill the same row
 * layout the same way.
 */
package com.melsatra.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVDeviceNodeManager;
import com.ppvue.R;

/**
 * Rows of the node manager's list (name and serial). A tap or long press on a row, or an item click
 * of the list itself, goes to the onItemClickListener once, with the manager's position.
 */
public class MyDeviceAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener {

	/**
	 * Receives a row's tap with its node, and a long press with its node and the manager's index.
	 */
	public interface onItemClickListener {
		void onItemClick(NVDeviceNode node);

		void onItemLongClick(NVDeviceNode node, int position);
	}

	public boolean isWifiEnabled = true;
	private final LayoutInflater inflater;
	private final NVDeviceNodeManager nodeManager;
	private final onItemClickListener listener;

	public MyDeviceAdapter(Activity activity, NVDeviceNodeManager nodeManager, onItemClickListener listener) {
		this.inflater = LayoutInflater.from(activity);
		this.nodeManager = nodeManager;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return nodeManager.size();
	}

	@Override
	public NVDeviceNode getItem(int position) {
		return nodeManager.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Listeners are set anew on every bind, because a recycled row would otherwise report the
		// position it had before.
		View row = bindRow(inflater, convertView, parent, getItem(position));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click(position);
			}
		});
		row.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so no plain click follows it.
				return longClick(position);
			}
		});
		// Item clicks of the list itself (no row consumed the touch) come here too.
		if (parent instanceof ListView && ((ListView) parent).getOnItemClickListener() == null) {
			((ListView) parent).setOnItemClickListener(this);
			((ListView) parent).setOnItemLongClickListener(this);
		}
		return row;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView positions count header views; subtracting them gives the manager's index, e.g.
		// with one header, list position 3 is item 2.
		click(position - ((ListView) parent).getHeaderViewsCount());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return longClick(position - ((ListView) parent).getHeaderViewsCount());
	}

	private void click(int position) {
		NVDeviceNode node = getItem(position);
		// A null node or a missing listener drops the tap.
		if (node != null && listener != null) {
			listener.onItemClick(node);
		}
	}

	private boolean longClick(int position) {
		NVDeviceNode node = getItem(position);
		if (node == null || listener == null) {
			// Returning false leaves the long press unhandled for the list.
			return false;
		}
		// The position passed is the manager's index, not the list's.
		listener.onItemLongClick(node, position);
		return true;
	}

	/** Fills an item_device row with the node's name and serial number. */
	static View bindRow(LayoutInflater inflater, View convertView, ViewGroup parent, NVDeviceNode node) {
		// A null node binds an empty name and serial.
		View row = convertView != null ? convertView : inflater.inflate(R.layout.item_device, parent, false);
		((TextView) row.findViewById(R.id.device_name_tv)).setText(node != null ? node.deviceName : "");
		((TextView) row.findViewById(R.id.device_serial_tv)).setText(node != null ? node.serialNumber : "");
		return row;
	}
}
