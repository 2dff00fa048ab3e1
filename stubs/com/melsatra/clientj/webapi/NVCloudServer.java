// Stand-in for the cloud REST service: one in-memory service inside the process. NVRestClient works on
// its data for the app; the public methods here are the server side (data that cameras, other users
// or the publisher put there), called only by tests and the start, never by the app.
package com.melsatra.clientj.webapi;

import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserPNSInfoV3Request;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetClientUpdateResponse;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.NVTimeAlbum;
import com.melsatra.common.webapi.pojo.util.NVObjectMapperFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NVCloudServer {

	static class User {
		long userID;
		String username;
		String password;
		String email;
		List<NVDeviceNode> owned = new ArrayList<NVDeviceNode>();
		List<NVDeviceNode> shared = new ArrayList<NVDeviceNode>();
		List<NVDeviceAlarmInfo> alarms = new ArrayList<NVDeviceAlarmInfo>();
		List<NVDeviceEvent> events = new ArrayList<NVDeviceEvent>();
		List<NVTimeAlbum> albums = new ArrayList<NVTimeAlbum>();
		Map<String, List<String>> frames = new HashMap<String, List<String>>();
	}

	final Map<String, User> users = new HashMap<String, User>();
	final Map<String, NVRestAPICreateUserPNSInfoV3Request> pnsInfos = new HashMap<String, NVRestAPICreateUserPNSInfoV3Request>();
	NVRestAPIGetClientUpdateResponse.ClientVersion release;
	long nextUserID = 1;

	public synchronized void reset() {
		users.clear();
		pnsInfos.clear();
		release = null;
		nextUserID = 1;
	}

	public synchronized void addOwnedDevice(String username, NVDeviceNode node) {
		seedUser(username).owned.add(copy(node));
	}

	public synchronized void shareDevice(String username, NVDeviceNode node) {
		seedUser(username).shared.add(copy(node));
	}

	public synchronized void addAlarm(String username, NVDeviceAlarmInfo info) {
		seedUser(username).alarms.add(copy(info));
	}

	public synchronized void addEvent(String username, NVDeviceEvent event) {
		seedUser(username).events.add(copy(event));
	}

	/** Adds (or replaces) the album of one camera and day, with the S3 keys of its frames in order. */
	public synchronized void addTimeAlbum(String username, NVTimeAlbum album, List<String> frameKeys) {
		User user = seedUser(username);
		String key = albumKey(album.deviceID, album.date);
		for (int i = user.albums.size() - 1; i >= 0; i--) {
			if (albumKey(user.albums.get(i).deviceID, user.albums.get(i).date).equals(key)) {
				user.albums.remove(i);
			}
		}
		user.albums.add(copy(album));
		user.frames.put(key, new ArrayList<String>(frameKeys));
	}

	/** The latest published release is what getClientUpdate answers. */
	public synchronized void publishRelease(int vcode, String vname, String note) {
		release = new NVRestAPIGetClientUpdateResponse.ClientVersion();
		release.vcode = vcode;
		release.vname = vname;
		release.note = note;
	}

	/** The push registration stored for a phone, or null when none. */
	public synchronized NVRestAPICreateUserPNSInfoV3Request getPnsInfo(String udid) {
		NVRestAPICreateUserPNSInfoV3Request info = pnsInfos.get(udid);
		return info == null ? null : copy(info);
	}

	private User seedUser(String username) {
		User user = users.get(username);
		if (user == null) {
			throw new IllegalArgumentException("No such user: " + username);
		}
		return user;
	}

	User user(String username) throws NVAPIException {
		User user = users.get(username);
		if (user == null) {
			throw new NVAPIException("Unknown user name.", NVAPIException.UNKNOWN_USER);
		}
		return user;
	}

	User user(long userID) throws NVAPIException {
		for (User user : users.values()) {
			if (user.userID == userID) {
				return user;
			}
		}
		throw new NVAPIException("Unknown user.", NVAPIException.UNKNOWN_USER);
	}

	static String albumKey(long deviceID, String date) {
		return deviceID + "|" + date;
	}

	/** A deep copy, so callers never share objects with the service's data. */
	@SuppressWarnings("unchecked")
	static <T> T copy(T o) {
		return (T) NVObjectMapperFactory.getObjectMapper().convertValue(o, o.getClass());
	}

	static <T> List<T> copyList(List<T> list) {
		List<T> out = new ArrayList<T>();
		for (T o : list) {
			out.add(copy(o));
		}
		return out;
	}
}
