// Stand-in for the cloud REST client library: each call is answered by the in-process service
// (NVCloudServer). The device, alarm and album calls act for the user the key manager holds.
package com.melsatra.clientj.webapi;

import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserPNSInfoV3Request;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPICreateUserTokenRequest;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIDeleteUserPNSInfoRequest;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPICreateUserPasswordResetResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPICreateUserResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPICreateUserTokenResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetClientUpdateResponse;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceSNSEndpointResponse;
import com.melsatra.common.webapi.pojo.device.NVDeviceAlarmInfo;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.common.webapi.pojo.device.NVTimeAlbum;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class NVRestClient {
	/** Wait before another password reset may be sent. */
	static final long RESET_RESEND_WAIT_MS = 60 * 1000;
	private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final String SECRET_CHARS = KEY_CHARS + "abcdefghijklmnopqrstuvwxyz+/";

	private final NVCloudServer server;
	private final NVKeyManager keyManager;
	private final SecureRandom random = new SecureRandom();

	NVRestClient(NVCloudServer server, NVKeyManager keyManager) {
		this.server = server;
		this.keyManager = keyManager;
	}

	public NVRestAPICreateUserResponse createUser(NVRestAPICreateUserRequest request) throws NVAPIException {
		synchronized (server) {
			if (server.users.containsKey(request.username)) {
				throw new NVAPIException("This user name is already taken.", NVAPIException.NAME_TAKEN);
			}
			NVCloudServer.User user = new NVCloudServer.User();
			user.userID = server.nextUserID++;
			user.username = request.username;
			user.password = request.password;
			user.email = request.email;
			server.users.put(user.username, user);
			NVRestAPICreateUserResponse res = new NVRestAPICreateUserResponse();
			res.userID = user.userID;
			res.username = user.username;
			return res;
		}
	}

	public NVRestAPICreateUserTokenResponse createUserToken(NVRestAPICreateUserTokenRequest request) throws NVAPIException {
		synchronized (server) {
			NVCloudServer.User user = server.user(request.username);
			if (user.password == null || !user.password.equals(request.password)) {
				throw new NVAPIException("Wrong password.", NVAPIException.WRONG_PASSWORD);
			}
			NVRestAPICreateUserTokenResponse res = new NVRestAPICreateUserTokenResponse();
			res.userID = user.userID;
			res.username = user.username;
			res.accessKeyId = "ASIA" + randomString(KEY_CHARS, 16);
			res.secretAccessKey = randomString(SECRET_CHARS, 40);
			res.sessionToken = randomString(SECRET_CHARS, 64);
			return res;
		}
	}

	public NVRestAPICreateUserPasswordResetResponse createUserPasswordReset(String username) throws NVAPIException {
		synchronized (server) {
			NVCloudServer.User user = server.user(username);
			NVRestAPICreateUserPasswordResetResponse res = new NVRestAPICreateUserPasswordResetResponse();
			res.emailMask = maskEmail(user.email);
			res.next = System.currentTimeMillis() + RESET_RESEND_WAIT_MS;
			return res;
		}
	}

	public NVRestAPIGetDeviceSNSEndpointResponse createUserPNSInfoV4(NVRestAPICreateUserPNSInfoV3Request request) throws NVAPIException {
		synchronized (server) {
			NVRestAPICreateUserPNSInfoV3Request info = NVCloudServer.copy(request);
			info.arn = "arn:pns:" + request.platform + ":" + request.udid;
			server.pnsInfos.put(request.udid, info);
			NVRestAPIGetDeviceSNSEndpointResponse res = new NVRestAPIGetDeviceSNSEndpointResponse();
			res.arn = info.arn;
			return res;
		}
	}

	public void deleteUserPNSInfoV3(NVRestAPIDeleteUserPNSInfoRequest request) throws NVAPIException {
		synchronized (server) {
			server.pnsInfos.remove(request.udid);
		}
	}

	public void deleteUserPNSInfoV4(NVRestAPIDeleteUserPNSInfoRequest request) throws NVAPIException {
		deleteUserPNSInfoV3(request);
	}

	/** null while no release has been published. */
	public NVRestAPIGetClientUpdateResponse getClientUpdate(String locale) throws NVAPIException {
		synchronized (server) {
			// Nothing published: no answer, as the real service returns no body then.
			if (server.release == null) {
				return null;
			}
			NVRestAPIGetClientUpdateResponse res = new NVRestAPIGetClientUpdateResponse();
			res.clientVersion = NVCloudServer.copy(server.release);
			return res;
		}
	}

	public List<NVDeviceNode> getOwnedDevices() throws NVAPIException {
		synchronized (server) {
			return NVCloudServer.copyList(loggedInUser().owned);
		}
	}

	public List<NVDeviceNode> getSharedDevices() throws NVAPIException {
		synchronized (server) {
			return NVCloudServer.copyList(loggedInUser().shared);
		}
	}

	/** Unbinds an owned device; the shares of it go too. */
	public void deleteOwnedDevice(long deviceID) throws NVAPIException {
		synchronized (server) {
			removeDevice(loggedInUser().owned, deviceID);
			for (NVCloudServer.User other : server.users.values()) {
				for (Iterator<NVDeviceNode> it = other.shared.iterator(); it.hasNext();) {
					if (it.next().deviceID == deviceID) {
						it.remove();
					}
				}
			}
		}
	}

	public void deleteSharedDevice(long deviceID) throws NVAPIException {
		synchronized (server) {
			removeDevice(loggedInUser().shared, deviceID);
		}
	}

	public List<NVDeviceAlarmInfo> getAlarmInfos() throws NVAPIException {
		synchronized (server) {
			return NVCloudServer.copyList(loggedInUser().alarms);
		}
	}

	/** Deletes the alarm summaries and the events of their camera and day. */
	public void deleteAlarmInfos(List<NVDeviceAlarmInfo> infos) throws NVAPIException {
		synchronized (server) {
			NVCloudServer.User user = loggedInUser();
			for (NVDeviceAlarmInfo info : infos) {
				for (Iterator<NVDeviceAlarmInfo> it = user.alarms.iterator(); it.hasNext();) {
					if (it.next().alarmID == info.alarmID) {
						it.remove();
					}
				}
				for (Iterator<NVDeviceEvent> it = user.events.iterator(); it.hasNext();) {
					NVDeviceEvent event = it.next();
					if (event.deviceID == info.cameraID && dayOf(event.time).equals(info.date)) {
						it.remove();
					}
				}
			}
		}
	}

	/** Deletes the user's events with the ids of these. */
	public void deleteDeviceEvents(List<NVDeviceEvent> events) throws NVAPIException {
		synchronized (server) {
			NVCloudServer.User user = loggedInUser();
			for (NVDeviceEvent event : events) {
				for (Iterator<NVDeviceEvent> it = user.events.iterator(); it.hasNext();) {
					if (it.next().eventID == event.eventID) {
						it.remove();
					}
				}
			}
		}
	}

	/** One page of a camera's events of a day ("yyyy-MM-dd"), newest first. */
	public List<NVDeviceEvent> getDeviceEvents(long cameraID, String date, int offset, int limit) throws NVAPIException {
		synchronized (server) {
			List<NVDeviceEvent> day = new ArrayList<NVDeviceEvent>();
			for (NVDeviceEvent event : loggedInUser().events) {
				if (event.deviceID == cameraID && dayOf(event.time).equals(date)) {
					day.add(event);
				}
			}
			Collections.sort(day, new Comparator<NVDeviceEvent>() {
				@Override
				public int compare(NVDeviceEvent a, NVDeviceEvent b) {
					return Long.compare(b.time, a.time);
				}
			});
			int from = Math.min(Math.max(offset, 0), day.size());
			int to = Math.min(from + Math.max(limit, 0), day.size());
			return NVCloudServer.copyList(day.subList(from, to));
		}
	}

	public List<NVTimeAlbum> getTimeAlbums() throws NVAPIException {
		synchronized (server) {
			return NVCloudServer.copyList(loggedInUser().albums);
		}
	}

	public List<String> getTimeAlbumFrameKeys(long deviceID, String date) throws NVAPIException {
		synchronized (server) {
			List<String> keys = loggedInUser().frames.get(NVCloudServer.albumKey(deviceID, date));
			if (keys == null) {
				throw new NVAPIException("This time album does not exist.", NVAPIException.ALBUM_NOT_FOUND);
			}
			return new ArrayList<String>(keys);
		}
	}

	private NVCloudServer.User loggedInUser() throws NVAPIException {
		NVUserCredential credential = keyManager.loadUserCredential();
		if (credential == null) {
			throw new NVAPIException("Please log in first.", NVAPIException.NOT_LOGGED_IN);
		}
		return server.user(credential.userID);
	}

	private static void removeDevice(List<NVDeviceNode> nodes, long deviceID) throws NVAPIException {
		for (Iterator<NVDeviceNode> it = nodes.iterator(); it.hasNext();) {
			if (it.next().deviceID == deviceID) {
				it.remove();
				return;
			}
		}
		throw new NVAPIException("This device does not exist.", NVAPIException.DEVICE_NOT_FOUND);
	}

	private static String dayOf(long time) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(time));
	}

	/** "alice@example.com" -> "a***@example.com". */
	private static String maskEmail(String email) {
		int at = email == null ? -1 : email.indexOf('@');
		if (at < 1) {
			return "***";
		}
		return email.charAt(0) + "***" + email.substring(at);
	}

	private String randomString(String chars, int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
