/*
 * Singleton that loads S3 images on a pool of two daemon threads. A worker downloads a key's file
 * into the cache folder once, decodes it and posts the bitmap to the main thread. A generation
 * counter, bumped by stop along with a new executor, marks older loads as stale, so they neither
 * download nor set images.
 */
package com.melsatra.loadImage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.melsatra.application.NVAppConfig;
import com.melsatra.aws.android.AmazonClientManager;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads S3 images into ImageViews off the UI thread, keeping the files under APP_CACHE_PATH. The
 * view's tag holds the key it waits for, so a recycled row never gets an old image.
 */
public class LoadHelper {

	private static LoadHelper instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private ExecutorService executor = newExecutor();
	// bumped by stop(); loads of an older generation are dropped
	private int generation;

	public static synchronized LoadHelper getInstance() {
		if (instance == null) {
			instance = new LoadHelper();
		}
		return instance;
	}

	public synchronized void loadImage(final AmazonClientManager client, final String key, final ImageView view) {
		// Tagging and clearing together mean the view shows nothing until its own key arrives, and
		// a later call on the same view overrides an earlier one.
		view.setTag(key);
		view.setImageDrawable(null);
		if (key == null || client == null) {
			return;
		}
		final int gen = generation;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					File dir = new File(NVAppConfig.APP_CACHE_PATH);
					dir.mkdirs();
					// Slashes become underscores so that nested keys map to one flat file name,
					// e.g. a/b.jpg becomes a_b.jpg.
					File file = new File(dir, key.replace('/', '_'));
					// An existing file is reused without contacting S3; a stale load skips the
					// download but still decodes any cached copy.
					if (!file.exists() && isCurrent(gen)) {
						client.download(key, file);
					}
					bitmap = BitmapFactory.decodeFile(file.getPath());
				} catch (RuntimeException e) {
					Log.w("LoadHelper", "cannot load " + key, e);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Three checks on the UI thread: the bitmap decoded, no stop has happened
						// since the request, and the view still waits for this key.
						if (result != null && isCurrent(gen) && key.equals(view.getTag())) {
							view.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private synchronized boolean isCurrent(int gen) {
		return gen == generation;
	}

	/** Drops every pending load. */
	public synchronized void stop() {
		generation++;
		// shutdownNow interrupts running tasks and drops queued ones; the new pool serves later
		// loads.
		executor.shutdownNow();
		executor = newExecutor();
	}

	private static ExecutorService newExecutor() {
		return Executors.newFixedThreadPool(2, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "LoadHelper");
				t.setDaemon(true);
				return t;
			}
		});
	}
}
