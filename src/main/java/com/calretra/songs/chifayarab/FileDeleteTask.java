package com.calretra.songs.chifayarab;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a background thread and reports the outcome on the main thread.
 */
public class FileDeleteTask {
	public interface Callback {
		void onComplete(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	public void execute(final String path) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			boolean success = new File(path).delete();
			handler.post(() -> callback.onComplete(success));
		}).start();
	}
}
