package com.calretra.songs.chifayarab;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, descriptive fields and tracks. PlaylistLoader reads it from and writes it
 * to an app-private file; PlaylistExpander builds one from resource arrays.
 */
public class Playlist
{
	public String id, name, title, author, description, version;
	public List<AudioItem> tracks = new ArrayList<>();

	private Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The playlist that loader read. */
	public Playlist(PlaylistLoader loader, Context context) {
		this(loader.playlist.id, loader.playlist.name);
		title = loader.playlist.title;
		author = loader.playlist.author;
		description = loader.playlist.description;
		version = loader.playlist.version;
		tracks.addAll(loader.playlist.tracks);
	}

	/**
	 * Reads a playlist from a private file, or writes one: a timestamp (when it was written), the
	 * fields, then each track.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.READY;
		/** When the playlist was written. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file, another IOException for a broken one. */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			try(DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				timestamp = in.readLong();
				Playlist loaded = new Playlist(readString(in), readString(in));
				loaded.title = readString(in);
				loaded.author = readString(in);
				loaded.description = readString(in);
				loaded.version = readString(in);
				for(int i = in.readInt(); i > 0 && !isCancelled(); i--) {
					loaded.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				if(!isCancelled()) {
					playlist = loaded;
					state = LoaderState.LOADED;
				}
			}
			catch(IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public void write(DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			for(String field : new String[] { playlist.id, playlist.name, playlist.title, playlist.author, playlist.description, playlist.version }) {
				writeString(out, field);
			}
			out.writeInt(playlist.tracks.size());
			for(AudioItem track : playlist.tracks) {
				writeString(out, track.file);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.trackType);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if(s != null) {
				out.writeUTF(s);
			}
		}
	}

	/**
	 * Builds a playlist with the given id and name, the fields set on it and the tracks added.
	 */
	public static class PlaylistExpander
	{
		public enum ExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

		public volatile ExpanderState state = ExpanderState.PENDING;
		public String title, author, description, version;
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/** Adds a track for each file, with the title, description and track type at its index. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if(!isCancelled()) {
				state = ExpanderState.EXPANDING;
			}
			for(int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/** The new playlist, or null once cancelled. */
		public Playlist build() {
			if(isCancelled()) {
				return null;
			}
			state = ExpanderState.EXPANDED;
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.version = version;
			return playlist;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}
}
