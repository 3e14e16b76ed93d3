/*
 * Stand-in for the player's BD-J storage manager. The player's local storage is the folder named
 * by the system property bluray.storage.
 */
package org.bluray.storage;

import java.io.File;

public class StorageManager {

	private static final StorageManager INSTANCE = new StorageManager();

	public static StorageManager getInstance() {
		return INSTANCE;
	}

	public DataAreaInfo getBindingunitDataAreaInfo() {
		return new DataAreaInfo(new File(System.getProperty("bluray.storage", "")));
	}
}
