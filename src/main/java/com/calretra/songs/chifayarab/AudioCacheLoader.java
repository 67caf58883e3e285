package com.calretra.songs.chifayarab;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by the FILENAME extra into an AudioCacheMap, registers
 * it with AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and MERGE_AND_DELETE extras of the request.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads the app's private file filename; FileNotFoundException when there is none.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			AudioCacheMap map = new AudioCacheMap(null);
			map.read(in);
			return map;
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.putCacheMap(filename, read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent bi = new Intent("com.calretra.songs.chifayarab.AudioCacheLoader.broadcast." + result);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.calretra.songs.chifayarab.extra.FILENAME", filename);
		bi.putExtra("com.calretra.songs.chifayarab.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.calretra.songs.chifayarab.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(bi);
	}
}
