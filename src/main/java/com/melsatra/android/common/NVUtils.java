/*
 * Sizes and deletes file trees recursively: a non-null listFiles result marks a folder whose
 * children are visited first, while a null one marks a leaf measured by its length.
 */
package com.melsatra.android.common;

import java.io.File;

public class NVUtils {

	/** Size of a file or folder (recursive) in MB; 0 when it is missing. */
	public static double getFolderSize(File file) {
		return byteSize(file) / (1024.0 * 1024.0);
	}

	private static long byteSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		File[] children = file.listFiles();
		if (children == null) {
			return file.length();
		}
		long size = 0;
		for (File child : children) {
			size += byteSize(child);
		}
		return size;
	}

	/** Deletes everything in the folder and, when deleteThisPath is true, the folder itself. */
	public static void deleteFolderFile(String path, boolean deleteThisPath) {
		if (path == null || path.length() == 0) {
			return;
		}
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are always deleted with their contents, because File.delete removes a
				// folder only once it is empty.
				deleteFolderFile(child.getAbsolutePath(), true);
			}
		}
		if (deleteThisPath) {
			file.delete();
		}
	}
}
