/*
 * Lists time albums in a ListView. Each resume starts a worker thread that fetches the albums and
 * posts them to the main thread, where the list is replaced and the adapter is notified. A failure
 * shows a WarningDialog only if the fragment is still resumed. A tap stores the album in
 * NVTimeAlbumManager, then starts the show activity.
 */
package com.melsatra.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsatra.TimeAlbumShowActivity;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVTimeAlbum;
import com.melsatra.manager.NVTimeAlbumManager;
import com.melsatra.misc.WarningDialog;
import com.ppvue.R;

import java.util.ArrayList;
import java.util.List;

/** The time-album tab: the user's albums (camera, date); a tap plays one in TimeAlbumShowActivity. */
public class TimeAlbumFragment extends Fragment {

	/**
	 * Main-looper handler, so that results from the worker thread touch albums and the adapter
	 * only on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Backing list of the adapter; changed only on the UI thread, as ListView requires of adapter
	 * data.
	 */
	private final List<NVTimeAlbum> albums = new ArrayList<NVTimeAlbum>();
	private final AlbumAdapter adapter = new AlbumAdapter();

	public TimeAlbumFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_time_album, container, false);
		ListView listView = (ListView) view.findViewById(R.id.time_album_lv);
		// The empty view shows whenever the list has no rows, including before the first fetch
		// returns.
		listView.setEmptyView(view.findViewById(R.id.time_album_empty_tv));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// position indexes albums directly because the adapter maps row i to
				// albums.get(i).
				NVTimeAlbumManager.getAlbumManager().setCurrNVTimeAlbum(albums.get(position));
				TimeAlbumShowActivity.activityStart(getActivity());
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new fetch starts on every resume, so coming back from the show activity refreshes the
		// list.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<NVTimeAlbum> list = NVRestFactory.getRestClient().getTimeAlbums();
					handler.post(new Runnable() {
						@Override
						public void run() {
							albums.clear();
							albums.addAll(list);
							adapter.notifyDataSetChanged();
						}
					});
				} catch (final NVAPIException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Activity activity = getActivity();
							// The error can arrive after the user has left, and a detached or
							// paused fragment shows no dialog.
							if (activity != null && isResumed()) {
								new WarningDialog(activity, e).show();
							}
						}
					});
				}
			}
		}).start();
	}

	private class AlbumAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id; the rows have no stable ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row and inflates a new one only when none is given.
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_album, parent, false);
			}
			// A missing device name falls back to the numeric deviceID.
			NVTimeAlbum album = albums.get(position);
			((TextView) convertView.findViewById(R.id.time_album_name_tv)).setText(
					album.deviceName != null ? album.deviceName : String.valueOf(album.deviceID));
			((TextView) convertView.findViewById(R.id.time_album_date_tv)).setText(album.date);
			return convertView;
		}
	}
}
