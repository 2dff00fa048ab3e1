/*
 * Singleton that caches alarm summaries and the current camera's events for list screens. Every
 * cloud call goes through request: onUIStart is posted, a new thread runs call, and done or
 * onUIError is posted to the main looper, where all list changes happen. Each list has its own
 * generation counter. request records it at start, and cleanAlarm or cleanAll bump it, so answers
 * from before a cleanup are dropped. Events are fetched PAGE at a time by offset, and the event
 * adapter is notified after each change.
 */
package com.melsatra.manager;

import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The user's alarm summaries and, for the current alarm's camera and date, its events in pages.
 * Requests run on a worker thread; lists change and callbacks run on the UI thread.
 */
public class NVAlarmManager {

	/**
	 * Number of events asked for in each page request.
	 */
	public static final int PAGE = 20;

	private static NVAlarmManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<NVDeviceAlarmInfo> alarmInfoList = new ArrayList<NVDeviceAlarmInfo>();
	private final List<NVDeviceEvent> eventList = new ArrayList<NVDeviceEvent>();
	private NVDeviceAlarmInfo currAlarmInfo;
	/**
	 * Camera whose events are paged; set by init and reset to 0 by cleanAll.
	 */
	private long cameraID;
	/**
	 * Callback of the event list; loadEvents copies it when a request starts, so replacing it does
	 * not reroute a running request.
	 */
	private NVDeviceEventManager.onRequstCallBack alarmCallBack;
	private NVDeviceEventManager.onRequstCallBack alarmInfoCallBack;
	private BaseAdapter eventAdapter;
	// bumped when the lists are cleaned, so answers of older requests are dropped
	private int infoGeneration;
	private int eventGeneration;

	public static synchronized NVAlarmManager getNVAlarmManager() {
		if (instance == null) {
			instance = new NVAlarmManager();
		}
		return instance;
	}

	/** Sets the camera whose events are paged and their callback. Images are loaded by the adapters. */
	public void init(AmazonClientManager clientManager, long cameraID, NVDeviceEventManager.onRequstCallBack callBack) {
		this.cameraID = cameraID;
		this.alarmCallBack = callBack;
	}

	public void setAlarmRequstCallBack(NVDeviceEventManager.onRequstCallBack callBack) {
		alarmCallBack = callBack;
	}

	public void setAlarmInfoRequstCallBack(NVDeviceEventManager.onRequstCallBack callBack) {
		alarmInfoCallBack = callBack;
	}

	public NVDeviceAlarmInfo getCurrAlarmInfo() {
		return currAlarmInfo;
	}

	public void setCurrAlarmInfo(NVDeviceAlarmInfo info) {
		currAlarmInfo = info;
	}

	public List<NVDeviceAlarmInfo> getAlarmInfoList() {
		return alarmInfoList;
	}

	/** The loaded events of the current camera, read by the event rows. */
	public List<NVDeviceEvent> getEventList() {
		return eventList;
	}

	/** The adapter showing getEventList(); told of every change. */
	public void setEventAdapter(BaseAdapter adapter) {
		eventAdapter = adapter;
	}

	public void requestGetAlarmInfoList() {
		// Read once before the thread starts, so the callback that saw the start also gets the
		// result.
		final NVDeviceEventManager.onRequstCallBack callBack = alarmInfoCallBack;
		request(callBack, false, new Request<List<NVDeviceAlarmInfo>>() {
			@Override
			List<NVDeviceAlarmInfo> call() throws NVAPIException {
				return NVRestFactory.getRestClient().getAlarmInfos();
			}

			@Override
			void done(List<NVDeviceAlarmInfo> list) {
				// Replaces the whole list with the server answer; an empty answer empties it.
				alarmInfoList.clear();
				alarmInfoList.addAll(list);
				if (callBack != null) {
					callBack.onUIGetListScuess();
				}
			}
		});
	}

	public void deleteAlarmInfo(final List<NVDeviceAlarmInfo> list, final NVDeviceEventManager.onRequstCallBack callBack) {
		request(callBack, false, new Request<Void>() {
			@Override
			Void call() throws NVAPIException {
				NVRestFactory.getRestClient().deleteAlarmInfos(list);
				return null;
			}

			@Override
			void done(Void result) {
				// Matches by alarmID rather than by identity, so entries replaced by a newer fetch
				// are still removed; the cost is list size times deleted count.
				for (NVDeviceAlarmInfo deleted : list) {
					for (Iterator<NVDeviceAlarmInfo> it = alarmInfoList.iterator(); it.hasNext();) {
						if (it.next().alarmID == deleted.alarmID) {
							it.remove();
						}
					}
				}
				if (callBack != null) {
					callBack.onUIDeleteScuess(list);
				}
			}
		});
	}

	/** Deletes the events in the cloud, then drops them from the event list. */
	public void deleteEvents(final List<NVDeviceEvent> list, final NVDeviceEventManager.onRequstCallBack callBack) {
		// true ties the answer to eventGeneration, so a delete that finishes after cleanAlarm
		// changes nothing and posts no callback.
		request(callBack, true, new Request<Void>() {
			@Override
			Void call() throws NVAPIException {
				NVRestFactory.getRestClient().deleteDeviceEvents(list);
				return null;
			}

			@Override
			void done(Void result) {
				for (NVDeviceEvent deleted : list) {
					for (Iterator<NVDeviceEvent> it = eventList.iterator(); it.hasNext();) {
						if (it.next().eventID == deleted.eventID) {
							it.remove();
						}
					}
				}
				notifyEventAdapter();
				if (callBack != null) {
					callBack.onUIDeleteScuess(list);
				}
			}
		});
	}

	/** Loads the first page of the camera's events for date. */
	public void alarmListReset(String date) {
		loadEvents(date, 0, true);
	}

	/** Appends the next page of the camera's events for date. */
	public void alarmListNext(String date) {
		// The offset is the number already loaded, e.g. 20 after one full page, so the server is
		// asked for events 20 to 39.
		loadEvents(date, eventList.size(), false);
	}

	private void loadEvents(final String date, final int offset, final boolean reset) {
		final NVDeviceEventManager.onRequstCallBack callBack = alarmCallBack;
		// The camera is copied now, so a later init does not change this request.
		final long camera = cameraID;
		request(callBack, true, new Request<List<NVDeviceEvent>>() {
			@Override
			List<NVDeviceEvent> call() throws NVAPIException {
				return NVRestFactory.getRestClient().getDeviceEvents(camera, date, offset, PAGE);
			}

			@Override
			void done(List<NVDeviceEvent> list) {
				// A reset replaces the list; a next page is appended after the events that were
				// counted for its offset.
				if (reset) {
					eventList.clear();
				}
				eventList.addAll(list);
				notifyEventAdapter();
				if (callBack != null) {
					callBack.onUIGetListScuess();
				}
			}
		});
	}

	/** A cloud call made on a worker thread; done runs on the UI thread. */
	private abstract class Request<T> {
		abstract T call() throws NVAPIException;

		abstract void done(T result);
	}

	/** Runs the request; its result or error is dropped when its list (events or alarm summaries) was cleaned meanwhile. */
	private <T> void request(final NVDeviceEventManager.onRequstCallBack callBack, final boolean event, final Request<T> request) {
		// Recorded before the call. done runs only if the counter is unchanged when the answer
		// reaches the main thread: recorded 3, cleanAlarm bumps it to 4, and the answer is
		// dropped.
		final int gen = event ? eventGeneration : infoGeneration;
		start(callBack);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final T result = request.call();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (gen == (event ? eventGeneration : infoGeneration)) {
								request.done(result);
							}
						}
					});
				} catch (NVAPIException e) {
					// Errors pass the same generation check, so a screen that was cleaned gets no
					// onUIError.
					error(callBack, e, gen, event);
				}
			}
		}).start();
	}

	private void start(final NVDeviceEventManager.onRequstCallBack callBack) {
		// A null callback still lets the request run; only the UI notifications are skipped.
		if (callBack == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onUIStart();
			}
		});
	}

	private void error(final NVDeviceEventManager.onRequstCallBack callBack, final NVAPIException e, final int gen,
			final boolean event) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (callBack != null && gen == (event ? eventGeneration : infoGeneration)) {
					callBack.onUIError(e);
				}
			}
		});
	}

	private void notifyEventAdapter() {
		if (eventAdapter != null) {
			eventAdapter.notifyDataSetChanged();
		}
	}

	/** Clears the event list (the event screen is gone). */
	public void cleanAlarm() {
		eventGeneration++;
		eventList.clear();
		notifyEventAdapter();
		// The adapter is notified before it is released, so the screen shows an empty list, and
		// then dropped so later answers can't reach it.
		eventAdapter = null;
		alarmCallBack = null;
	}

	/** Clears everything (logout). */
	public void cleanAll() {
		// Starts with the event cleanup, then bumps infoGeneration so pending summary fetches and
		// deletes are dropped too.
		cleanAlarm();
		infoGeneration++;
		alarmInfoList.clear();
		currAlarmInfo = null;
		alarmInfoCallBack = null;
		cameraID = 0;
	}
}
