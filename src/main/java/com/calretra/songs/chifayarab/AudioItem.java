package com.calretra.songs.chifayarab;

/**
 * One track of a playlist: its file or URL, title, description and track type.
 */
public class AudioItem
{
	/** Track type of a live stream; other tracks are files that can be cached. */
	public static final String TRACK_TYPE_STREAM = "stream";

	public final String file;
	public final String title;
	public final String description;
	public final String trackType;

	public AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	public boolean isStream() {
		return TRACK_TYPE_STREAM.equals(trackType);
	}
}
