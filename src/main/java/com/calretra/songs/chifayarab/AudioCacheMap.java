package com.calretra.songs.chifayarab;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI, with the files' directory. Written to
 * and read from a stream as a count followed by each entry's URI, status, cached flag, path and
 * progress.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String filename, String path, boolean wasDeleted);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	AudioCacheController.StatusListener statusListener;
	DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new HashMap<>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private synchronized CacheItem item(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean isPresent(String uri) {
		return items.containsKey(uri);
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	public String getCachePath(String uri) {
		return getItem(uri).path;
	}

	public void setCached(String uri, boolean cached) {
		item(uri).cached = cached;
	}

	public void setCachePath(String uri, String path) {
		item(uri).path = path;
	}

	public void setProgress(String uri, int progress) {
		item(uri).progress = progress;
	}

	public void setStatus(String uri, CacheItem.Status status) {
		item(uri).status = status;
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	/**
	 * The other map's entries replace this map's entries for the same URIs.
	 */
	public void merge(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new HashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	/**
	 * The app's external files directory, laid out as Context.getExternalFilesDir lays it out.
	 */
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.calretra.songs.chifayarab/files/audio_cache").getPath();
	}

	/**
	 * A path in the cache directory named after the URI's last segment, numbered when a file or
	 * another entry already has that name.
	 */
	public synchronized String createCachePath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getCacheDirectory(), name);
		for (int i = 1; file.exists() || isPathTaken(file.getPath()); i++) {
			file = new File(getCacheDirectory(), base + "-" + i + extension);
		}
		return file.getPath();
	}

	private boolean isPathTaken(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) {
				return true;
			}
		}
		return false;
	}

	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.status.name());
			out.writeBoolean(item.cached);
			out.writeUTF(item.path);
			out.writeInt(item.progress);
		}
	}

	synchronized void read(DataInputStream in) throws IOException {
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem item = item(in.readUTF());
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.cached = in.readBoolean();
			item.path = in.readUTF();
			item.progress = in.readInt();
		}
	}
}
