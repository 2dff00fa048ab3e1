/*
 * Singleton that holds the chosen album and downloads one date's frames for a device. init
 * supplies the S3 client, the device and the callback. downTimeAlarmListAndImage then fetches the
 * frame keys and, on a new thread, copies each object into IMAGE_PATH. Every report goes through
 * post, which runs on the activity's UI thread and reaches the callback only while its generation
 * is still current. Starting another download or calling cleanTimeAlbum bumps the generation,
 * which stops the old loop before its next frame and silences its queued reports.
 */
package com.melsatra.manager;

import android.app.Activity;

import com.melsatra.application.NVAppConfig;
import com.melsatra.aws.android.AmazonClientManager;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.pojo.device.NVTimeAlbum;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The current time album (chosen in TimeAlbumFragment) and the download of its frames from S3 into
 * IMAGE_PATH.
 */
public class NVTimeAlbumManager {

	public interface DownTimeAlarmListAndImagCallBack {
		void onUIProgress(int percent);

		void onUIStart();

		void onUIComplete(List<String> imagePaths);

		void onUIError(NVAPIException e);
	}

	private static NVTimeAlbumManager instance;

	private NVTimeAlbum currNVTimeAlbum;
	private AmazonClientManager clientManager;
	private long deviceID;
	private DownTimeAlarmListAndImagCallBack callBack;
	// bumped by each download and by cleanTimeAlbum; an older download stops and reports nothing
	private int generation;

	public static synchronized NVTimeAlbumManager getAlbumManager() {
		if (instance == null) {
			instance = new NVTimeAlbumManager();
		}
		return instance;
	}

	public NVTimeAlbum getCurrNVTimeAlbum() {
		return currNVTimeAlbum;
	}

	public void setCurrNVTimeAlbum(NVTimeAlbum album) {
		currNVTimeAlbum = album;
	}

	/**
	 * Must run before a download. The download copies clientManager and deviceID when it starts,
	 * so a later init affects only later downloads.
	 */
	public synchronized void init(AmazonClientManager clientManager, long deviceID, DownTimeAlarmListAndImagCallBack callBack) {
		this.clientManager = clientManager;
		this.deviceID = deviceID;
		this.callBack = callBack;
	}

	public synchronized void downTimeAlarmListAndImage(final Activity activity, DownTimeAlarmListAndImagCallBack callBack,
			final String date) {
		// Replaces any earlier callback. Reports look the callback up when they run, so queued
		// reports of this download reach this one.
		this.callBack = callBack;
		// Pre-increment makes this download current before onUIStart is queued, so an older
		// download's pending reports are dropped from here on.
		final int gen = ++generation;
		final AmazonClientManager client = clientManager;
		final long device = deviceID;
		post(activity, gen, new Report() {
			public void to(DownTimeAlarmListAndImagCallBack cb) {
				cb.onUIStart();
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<String> paths = new ArrayList<String>();
				try {
					List<String> keys = NVRestFactory.getRestClient().getTimeAlbumFrameKeys(device, date);
					File dir = new File(NVAppConfig.IMAGE_PATH);
					dir.mkdirs();
					for (int i = 0; i < keys.size(); i++) {
						// Checked before each frame, so a superseded download stops after at most
						// one more file and never posts onUIComplete.
						if (!isCurrent(gen)) {
							return;
						}
						// Slashes become underscores, so each key maps to one flat file name in
						// IMAGE_PATH.
						File file = new File(dir, keys.get(i).replace('/', '_'));
						client.download(keys.get(i), file);
						paths.add(file.getPath());
						// Percent after each finished frame: with 3 keys it reports 33, 66 and
						// 100, because integer division truncates. An empty key list posts no
						// progress and goes straight to onUIComplete with no paths.
						final int percent = (i + 1) * 100 / keys.size();
						post(activity, gen, new Report() {
							public void to(DownTimeAlarmListAndImagCallBack cb) {
								cb.onUIProgress(percent);
							}
						});
					}
					// Paths are in key order.
					post(activity, gen, new Report() {
						public void to(DownTimeAlarmListAndImagCallBack cb) {
							cb.onUIComplete(paths);
						}
					});
				} catch (NVAPIException e) {
					fail(activity, gen, e);
				} catch (RuntimeException e) {
					// S3 and file errors (AmazonClientException is unchecked)
					fail(activity, gen, new NVAPIException("Download failed: " + e.getMessage(), -1));
				}
			}
		}).start();
	}

	private interface Report {
		void to(DownTimeAlarmListAndImagCallBack cb);
	}

	private void fail(Activity activity, int gen, final NVAPIException e) {
		post(activity, gen, new Report() {
			public void to(DownTimeAlarmListAndImagCallBack cb) {
				cb.onUIError(e);
			}
		});
	}

	private void post(Activity activity, final int gen, final Report report) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DownTimeAlarmListAndImagCallBack cb;
				synchronized (NVTimeAlbumManager.this) {
					// The generation check and the callback read happen under the lock, so
					// cleanTimeAlbum on another thread cannot fall between them; the callback
					// itself runs outside the lock.
					cb = isCurrent(gen) ? callBack : null;
				}
				if (cb != null) {
					report.to(cb);
				}
			}
		});
	}

	private synchronized boolean isCurrent(int gen) {
		return gen == generation;
	}

	/**
	 * Also nulls the client and the callback, so init must run again before the next download.
	 */
	public synchronized void cleanTimeAlbum() {
		generation++;
		currNVTimeAlbum = null;
		clientManager = null;
		callBack = null;
	}
}
