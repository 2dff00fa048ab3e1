/*
 * Builds the device list an adapter shows: either owned cloud nodes followed by local nodes read
 * from SharedPreferences, or the shared cloud nodes. Each server fetch runs on a new thread and
 * hands its result to the main looper. There it replaces nodeList and the static cloud and shared
 * lists, which getNVDevice and hasNewEvent search across all instances. A generation counter ties
 * each result to the refresh that started it, so a later refresh or stopRefresh makes older
 * results and errors vanish. Deletions bypass the counter, so their outcome is always reported.
 */
package com.melsatra.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.util.NVObjectMapperFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * One device list: owned cloud nodes followed by the local nodes stored on this phone, or the shared
 * nodes. Server calls run on a worker thread; every callback runs on the UI thread.
 */
public class NVDeviceNodeManager {

	/** Local nodes (no serverAddr) are kept as a JSON array under this key. */
	public static final String LOCAL_PREFS = "nv_local_devices";
	/**
	 * Key of the JSON string inside the LOCAL_PREFS file; a missing key means no local nodes.
	 */
	public static final String KEY_LOCAL_NODES = "nodes";

	public interface onRequestListener {
		void onSuccessUIRefresh(boolean isLocal);
		void onErrorUIRefresh(NVAPIException e);
		void onDeleteScuessUIRefresh();
		void onRequestStartUIRefrsh();
	}

	/** Last owned list from the server, and the last shared list. */
	private static List<NVDeviceNode> cloudNodeList = new ArrayList<NVDeviceNode>();
	/**
	 * Static so every manager instance and the static lookups see the last fetched list; each is
	 * replaced whole here, never changed in place.
	 */
	private static List<NVDeviceNode> sharedNodeList = new ArrayList<NVDeviceNode>();

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Backs size, get and getNodeList; this class always assigns a new list rather than editing
	 * the old one.
	 */
	private List<NVDeviceNode> nodeList = new ArrayList<NVDeviceNode>();
	private List<NVDeviceNode> ownedList = new ArrayList<NVDeviceNode>();
	private List<NVDeviceNode> localList = new ArrayList<NVDeviceNode>();
	private onRequestListener listener;
	/** Bumped by each refresh and by stopRefresh; a result of an older generation is dropped. */
	private int generation;

	public NVDeviceNodeManager(Activity activity) {
		context = activity.getApplicationContext();
	}

	public void setOnRequestListener(onRequestListener listener) {
		this.listener = listener;
	}

	public int size() {
		return nodeList.size();
	}

	public NVDeviceNode get(int position) {
		// A negative position or one past the end gives null instead of throwing.
		return position >= 0 && position < nodeList.size() ? nodeList.get(position) : null;
	}

	public List<NVDeviceNode> getNodeList() {
		return nodeList;
	}

	public static List<NVDeviceNode> getCloudNodeList() {
		return cloudNodeList;
	}

	/**
	 * Only the owned cloud list is checked; shared nodes never make this true.
	 */
	public static boolean hasNewEvent() {
		for (NVDeviceNode node : cloudNodeList) {
			if (node.hasNewEvent) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Owned nodes take precedence: a device id present in both lists returns the owned node.
	 */
	public static NVDeviceNode getNVDevice(Long deviceID) {
		NVDeviceNode node = find(cloudNodeList, deviceID);
		return node != null ? node : find(sharedNodeList, deviceID);
	}

	private static NVDeviceNode find(List<NVDeviceNode> list, Long deviceID) {
		for (NVDeviceNode node : list) {
			// A null id matches nothing, so the lookup returns null.
			if (deviceID != null && node.deviceID == deviceID) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Only invalidates pending results; threads already started still run to completion, and their
	 * reports are dropped.
	 */
	public void stopRefresh() {
		generation++;
	}

	/** Reports the local nodes at once, then the owned cloud nodes followed by them. */
	public void refreshOwnedAndLocalList() {
		refreshLocalList();
		request(new Request() {
			@Override
			List<NVDeviceNode> run() throws NVAPIException {
				return NVRestFactory.getRestClient().getOwnedDevices();
			}

			@Override
			void done(List<NVDeviceNode> result) {
				ownedList = result;
				// The owned result also becomes the static cloud list. joinLists then puts the
				// latest local nodes after it: two owned and one local node give positions 0, 1
				// and 2 in that order.
				cloudNodeList = result;
				joinLists();
			}
		});
	}

	/**
	 * Synchronous: reads preferences on the calling thread and reports isLocal true at once,
	 * before any cloud result arrives.
	 */
	public void refreshLocalList() {
		// Drops any cloud result still pending from an earlier refresh.
		generation++;
		localList = loadLocalNodes();
		joinLists();
		if (listener != null) {
			listener.onSuccessUIRefresh(true);
		}
	}

	public void refreshSharedList() {
		generation++;
		request(new Request() {
			@Override
			List<NVDeviceNode> run() throws NVAPIException {
				return NVRestFactory.getRestClient().getSharedDevices();
			}

			@Override
			void done(List<NVDeviceNode> result) {
				sharedNodeList = result;
				// The shared list replaces nodeList entirely; local nodes are not added in this
				// mode.
				nodeList = new ArrayList<NVDeviceNode>(result);
			}
		});
	}

	/** Deletes an owned (isMine) or shared node in the cloud, then drops it from the lists. */
	public void startDelCloudDevice(final NVDeviceNode node, int position, final boolean isMine) {
		// Reported on the calling thread, before the worker thread starts.
		if (listener != null) {
			listener.onRequestStartUIRefrsh();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (isMine) {
						NVRestFactory.getRestClient().deleteOwnedDevice(node.deviceID);
					} else {
						NVRestFactory.getRestClient().deleteSharedDevice(node.deviceID);
					}
					// Posted with -1, so the removal and its two callbacks happen even if a
					// refresh or stopRefresh came after the delete began; the node is removed from
					// all four lists.
					post(-1, new Runnable() {
						@Override
						public void run() {
							nodeList = without(nodeList, node);
							ownedList = without(ownedList, node);
							cloudNodeList = without(cloudNodeList, node);
							sharedNodeList = without(sharedNodeList, node);
							if (listener != null) {
								listener.onDeleteScuessUIRefresh();
								listener.onSuccessUIRefresh(false);
							}
						}
					});
				} catch (NVAPIException e) {
					// Errors also use -1, so a failed delete is always reported.
					postError(-1, e);
				}
			}
		}).start();
	}

	/**
	 * One fetch: run executes on the worker thread and may block; done runs later on the UI thread
	 * and stores the result.
	 */
	private abstract class Request {
		abstract List<NVDeviceNode> run() throws NVAPIException;

		abstract void done(List<NVDeviceNode> result);
	}

	private void request(final Request request) {
		// Captured before the worker starts. Example: an owned refresh captures 3, then a shared
		// refresh moves the counter to 4, and when the owned result arrives it is dropped because
		// 3 is no longer current.
		final int gen = generation;
		if (listener != null) {
			listener.onRequestStartUIRefrsh();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final List<NVDeviceNode> result = request.run();
					post(gen, new Runnable() {
						@Override
						public void run() {
							// A null server result becomes an empty list, so done never stores
							// null and size stays usable.
							request.done(result != null ? result : new ArrayList<NVDeviceNode>());
							if (listener != null) {
								listener.onSuccessUIRefresh(false);
							}
						}
					});
				} catch (NVAPIException e) {
					postError(gen, e);
				}
			}
		}).start();
	}

	/** Runs r on the UI thread unless gen (-1: never dropped) is no longer current. */
	private void post(final int gen, final Runnable r) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (gen == -1 || gen == generation) {
					r.run();
				}
			}
		});
	}

	private void postError(int gen, final NVAPIException e) {
		post(gen, new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onErrorUIRefresh(e);
				}
			}
		});
	}

	/**
	 * Builds a new list each time, with owned nodes first and then local ones, each in its stored
	 * order.
	 */
	private void joinLists() {
		List<NVDeviceNode> list = new ArrayList<NVDeviceNode>(ownedList);
		list.addAll(localList);
		nodeList = list;
	}

	private static List<NVDeviceNode> without(List<NVDeviceNode> list, NVDeviceNode node) {
		List<NVDeviceNode> rest = new ArrayList<NVDeviceNode>();
		for (NVDeviceNode n : list) {
			// A node is dropped if it is the same object, or if it has the same deviceID and
			// serialNumber, so a copy from a later fetch is removed too. Two null serials count as
			// equal under TextUtils.equals.
			if (n != node && !(n.deviceID == node.deviceID && TextUtils.equals(n.serialNumber, node.serialNumber))) {
				rest.add(n);
			}
		}
		return rest;
	}

	/**
	 * A missing key or a JSON error gives a list instead of an exception; the error is only
	 * printed.
	 */
	private List<NVDeviceNode> loadLocalNodes() {
		SharedPreferences sp = context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE);
		String json = sp.getString(KEY_LOCAL_NODES, null);
		List<NVDeviceNode> list = new ArrayList<NVDeviceNode>();
		if (json != null) {
			try {
				ObjectMapper mapper = NVObjectMapperFactory.getObjectMapper();
				for (NVDeviceNode node : mapper.readValue(json, NVDeviceNode[].class)) {
					// Entries whose serverAddr is absent or blank are kept as local nodes; any
					// other entry is skipped.
					if (node.serverAddr == null || node.serverAddr.trim().isEmpty()) {
						list.add(node);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return list;
	}
}
