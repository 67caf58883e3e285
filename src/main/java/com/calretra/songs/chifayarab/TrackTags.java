package com.calretra.songs.chifayarab;

/**
 * Tags read from a cached track's file (null for a tag the file lacks).
 */
final class TrackTags
{
	final String artist;
	final String album;
	final String year;

	TrackTags(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
