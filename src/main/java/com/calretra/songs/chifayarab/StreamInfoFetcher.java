package com.calretra.songs.chifayarab;

import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a stream's ICY answer on its own thread: the icy- headers and, when the server sends
 * metadata, the StreamTitle of the first metadata block. The result goes to the listener on the
 * main thread.
 */
final class StreamInfoFetcher extends Thread
{
	interface Listener
	{
		void onStreamInfo(StreamInfo info);

		/**
		 * code -1: the connection failed, -2: cancelled, -3: the answer carries no stream info.
		 */
		void onError(String url, int code);
	}

	private final String url;
	private final Listener listener;
	private volatile boolean cancelled;
	private volatile HttpURLConnection connection;

	StreamInfoFetcher(String url, Listener listener) {
		this.url = url;
		this.listener = listener;
	}

	/**
	 * Checked again on the main thread before delivering, so a fetch cancelled there reports -2
	 * and nothing else.
	 */
	void cancel() {
		cancelled = true;
		HttpURLConnection c = connection;
		if (c != null) {
			c.disconnect();
		}
	}

	@Override
	public void run() {
		StreamInfo info = null;
		int code = -3;
		try {
			HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
			connection = c;
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			c.setRequestProperty("Icy-MetaData", "1");
			StreamInfo answer = new StreamInfo(c.getHeaderField("icy-name"), c.getHeaderField("icy-genre"),
					c.getHeaderField("icy-br"), c.getHeaderField("icy-description"));
			int metaint = c.getHeaderFieldInt("icy-metaint", 0);
			if (answer.name != null || answer.genre != null || answer.bitrate != null || answer.description != null || metaint > 0) {
				info = answer;
			}
			// The audio data carries a metadata block after every metaint bytes; its first byte
			// times 16 is its length.
			if (metaint > 0) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				in.readFully(new byte[metaint]);
				byte[] metadata = new byte[in.readUnsignedByte() * 16];
				in.readFully(metadata);
				Matcher m = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(metadata, "UTF-8"));
				if (m.find()) {
					answer.title = m.group(1);
				}
			}
		}
		catch (IOException e) {
			code = -1;
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		final StreamInfo result = info;
		final int error = code;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (cancelled) {
					listener.onError(url, -2);
				}
				else if (result != null) {
					listener.onStreamInfo(result);
				}
				else {
					listener.onError(url, error);
				}
			}
		});
	}
}
