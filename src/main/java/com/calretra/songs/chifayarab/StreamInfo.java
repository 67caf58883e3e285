package com.calretra.songs.chifayarab;

/**
 * What a stream's ICY answer tells about it: station name, genre, bitrate, description and the
 * title now playing (null when the answer leaves one out).
 */
final class StreamInfo
{
	final String name;
	final String genre;
	final String bitrate;
	final String description;
	String title;

	StreamInfo(String name, String genre, String bitrate, String description) {
		this.name = name;
		this.genre = genre;
		this.bitrate = bitrate;
		this.description = description;
	}
}
