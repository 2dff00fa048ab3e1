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

	public static final int PAGE = 20;

	private static NVAlarmManager instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<NVDeviceAlarmInfo> alarmInfoList = new ArrayList<NVDeviceAlarmInfo>();
	private final List<NVDeviceEvent> eventList = new ArrayList<NVDeviceEvent>();
	private NVDeviceAlarmInfo currAlarmInfo;
	private long cameraID;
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
		final NVDeviceEventManager.onRequstCallBack callBack = alarmInfoCallBack;
		final int gen = infoGeneration;
		start(callBack);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<NVDeviceAlarmInfo> list = NVRestFactory.getRestClient().getAlarmInfos();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (gen != infoGeneration) {
								return;
							}
							alarmInfoList.clear();
							alarmInfoList.addAll(list);
							if (callBack != null) {
								callBack.onUIGetListScuess();
							}
						}
					});
				} catch (NVAPIException e) {
					error(callBack, e, gen, false);
				}
			}
		}).start();
	}

	public void deleteAlarmInfo(final List<NVDeviceAlarmInfo> list, final NVDeviceEventManager.onRequstCallBack callBack) {
		final int gen = infoGeneration;
		start(callBack);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					NVRestFactory.getRestClient().deleteAlarmInfos(list);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (gen != infoGeneration) {
								return;
							}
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
				} catch (NVAPIException e) {
					error(callBack, e, gen, false);
				}
			}
		}).start();
	}

	/** Deletes the events in the cloud, then drops them from the event list. */
	public void deleteEvents(final List<NVDeviceEvent> list, final NVDeviceEventManager.onRequstCallBack callBack) {
		final int gen = eventGeneration;
		start(callBack);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					NVRestFactory.getRestClient().deleteDeviceEvents(list);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (gen != eventGeneration) {
								return;
							}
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
				} catch (NVAPIException e) {
					error(callBack, e, gen, true);
				}
			}
		}).start();
	}

	/** Loads the first page of the camera's events for date. */
	public void alarmListReset(String date) {
		loadEvents(date, 0, true);
	}

	/** Appends the next page of the camera's events for date. */
	public void alarmListNext(String date) {
		loadEvents(date, eventList.size(), false);
	}

	private void loadEvents(final String date, final int offset, final boolean reset) {
		final NVDeviceEventManager.onRequstCallBack callBack = alarmCallBack;
		final long camera = cameraID;
		final int gen = eventGeneration;
		start(callBack);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<NVDeviceEvent> list = NVRestFactory.getRestClient().getDeviceEvents(camera, date, offset, PAGE);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (gen != eventGeneration) {
								return;
							}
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
				} catch (NVAPIException e) {
					error(callBack, e, gen, true);
				}
			}
		}).start();
	}

	private void start(final NVDeviceEventManager.onRequstCallBack callBack) {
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
		eventAdapter = null;
		alarmCallBack = null;
	}

	/** Clears everything (logout). */
	public void cleanAll() {
		cleanAlarm();
		infoGeneration++;
		alarmInfoList.clear();
		currAlarmInfo = null;
		alarmInfoCallBack = null;
		cameraID = 0;
	}
}
