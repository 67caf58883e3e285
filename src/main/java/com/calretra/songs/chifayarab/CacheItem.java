package com.calretra.songs.chifayarab;

/**
 * One entry of an AudioCacheMap: where a track stands in the cache and where its file is.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public Status status = Status.READY;
	public boolean cached;
	public String path = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}
}
