package com.calretra.songs.chifayarab;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under the FILENAME extra to the app's private file of that
 * name, in foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the saver (id 2) and the updater (id 3), on AudioCacheService's
	 * channel; their ids keep them apart from its download notification.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	/**
	 * Writes map to the app's private file filename, replacing it.
	 */
	static void write(Context context, String filename, AudioCacheMap map) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			map.write(out);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(2, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				throw new IOException("No cache map for " + filename);
			}
			write(this, filename, map);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		} finally {
			stopForeground(true);
		}
		Intent bi = new Intent("com.calretra.songs.chifayarab.AudioCacheSaver.broadcast." + result);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.calretra.songs.chifayarab.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
	}
}
