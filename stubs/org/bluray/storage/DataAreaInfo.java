/*
 * Stand-in for the player's BD-J data area info, measured on the local storage folder: the
 * capacity is the system property bluray.storage.size in bytes (default: the total space of the
 * folder's file system), the free space is the capacity less the bytes of all files under it.
 */
package org.bluray.storage;

import java.io.File;

public class DataAreaInfo {

	private final File folder;

	DataAreaInfo(File folder) {
		this.folder = folder;
	}

	public long getTotalSpace() {
		return Long.getLong("bluray.storage.size", folder.getTotalSpace()).longValue();
	}

	public long getFreeSpace() {
		return getTotalSpace() - bytes(folder);
	}

	private static long bytes(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		long total = 0;
		for (int i = 0; i < files.length; i++) {
			total += bytes(files[i]);
		}
		return total;
	}
}
