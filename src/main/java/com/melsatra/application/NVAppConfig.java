/*
 * Builds the cache and image folder paths under a root given at start-up; init must run first,
 * because both static paths stay null until it does.
 */
package com.melsatra.application;

import java.io.File;

/**
 * Folders of the app, set by NVApp.onCreate. Each path ends in "/".
 */
public class NVAppConfig {
	public static String APP_CACHE_PATH;
	/** Downloaded images; inside the cache folder so that cleaning the cache frees them too. */
	public static String IMAGE_PATH;

	static void init(File root) {
		APP_CACHE_PATH = folder(new File(root, "cache"));
		IMAGE_PATH = folder(new File(APP_CACHE_PATH, "image"));
	}

	private static String folder(File dir) {
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
