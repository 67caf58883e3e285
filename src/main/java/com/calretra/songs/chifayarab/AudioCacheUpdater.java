package com.calretra.songs.chifayarab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as cached and DOWNLOADED in the cache file named by
 * AUDIO_CACHE_FILENAME, in its registered map or else the one read from the file, writes the file
 * in foreground, and broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(3, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.calretra.songs.chifayarab.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					// a new file
					map = new AudioCacheMap(null);
				}
			}
			map.setCached(key, true);
			map.setCachePath(key, intent.getStringExtra("com.calretra.songs.chifayarab.extra.PATH"));
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		} finally {
			stopForeground(true);
		}
		Intent bi = new Intent("com.calretra.songs.chifayarab.AudioCacheUpdater.broadcast." + result);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
	}
}
