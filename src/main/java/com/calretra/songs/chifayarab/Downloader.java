package com.calretra.songs.chifayarab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP into a file, in chunks of the callback's buffer size, reporting the
 * bytes written after each chunk. The data goes to a temporary file beside the target that is
 * renamed to it only once complete, so a failed or stopped download leaves no target file.
 */
public class Downloader {
	public interface ProgressCallback {
		int getBufferSize();

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long bytes);

		void setTotalBytes(long totalBytes);
	}

	public static void download(String url, File to, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		File part = null;
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
			}
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException("Unacceptable content type " + type + ": " + url);
			}
			callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
			part = File.createTempFile(to.getName(), ".part", to.getParentFile());
			byte[] buffer = new byte[callback.getBufferSize()];
			long bytes = 0;
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				int n;
				while (!stopped && (n = readChunk(in, buffer)) > 0) {
					out.write(buffer, 0, n);
					bytes += n;
					stopped = callback.onProgress(bytes);
				}
			}
			if (!stopped) {
				if (!part.renameTo(to)) {
					throw new IOException("Unable to write " + to);
				}
				part = null;
			}
		} finally {
			connection.disconnect();
			if (part != null) {
				part.delete();
			}
		}
	}

	/**
	 * Fills the buffer unless the stream ends first; returns the bytes read.
	 */
	private static int readChunk(InputStream in, byte[] buffer) throws IOException {
		int n = 0;
		for (int r; n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) > 0; ) {
			n += r;
		}
		return n;
	}
}
