package com.calretra.songs.chifayarab;

import java.io.File;

/**
 * Whether the storage that holds the audio cache can be used: its directory exists or can be
 * made, and can be written.
 */
public class StorageUtils {
	public static boolean isStorageAvailable() {
		File dir = new File(AudioCacheMap.EMPTY.getCacheDirectory());
		return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}
}
