package com.calretra.songs.chifayarab;

/**
 * Receives the tags read from a cached track's file, on the main thread; null when the file could
 * not be read.
 */
interface TagsListener
{
	void onTags(TrackTags tags);
}
