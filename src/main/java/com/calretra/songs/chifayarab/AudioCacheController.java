/*
 * Cache operations keyed by track URI or cache filename. StatusListener receives each status
 * change, because AudioCacheMap.setStatus calls it with the URI and the new status.
 */
package com.calretra.songs.chifayarab;

import android.app.PendingIntent;

/**
 * The cache calls AudioCacheService offers its bound clients.
 */
public interface AudioCacheController {
	boolean isCached(String fromUri);
	CacheItem getItem(String filename);
	String getCachePath(String fromUri);
	boolean enqueueDownload(String fromUri);
	boolean deleteCache(String filename);
	boolean download(String fromUri, boolean isOverwrite, boolean isAutoplaying, PendingIntent autoplayIntent);
	void setPersistent(String filename, boolean isPersistent);
	void setProgress(String filename, int progress);
	void setStatus(String filename, CacheItem.Status status);
	boolean isPresent(String filename);

	interface StatusListener {
		void onStatusChanged(String filename, CacheItem.Status status);
	}
}
