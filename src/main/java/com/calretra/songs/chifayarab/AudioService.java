package com.calretra.songs.chifayarab;

/**
 * The audio player's side of the playlist manager: the hooks that tell it which playlist to play.
 * Playback itself is not written here.
 */
public class AudioService
{
	/** The playlist a player would play; null for the playlist manager's current one. */
	private static Playlist playlist;

	/** A playlist just loaded is the one to play. */
	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Called with the playlist that was expanded, just before its expansion becomes the manager's
	 * current playlist: a player holding it drops it and plays the current one.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		if(playlist == expanded) {
			playlist = null;
		}
	}
}
