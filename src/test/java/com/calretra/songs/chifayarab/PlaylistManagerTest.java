/*
 * Starts Audio535853_PlaylistManager with intents as the app does and follows its local broadcasts
 * and persisted status through expand, save, load and cancel. A receiver registered before each
 * test and removed after it collects five broadcast actions into got. run clears got, starts an
 * intent and waits until the named broadcast is the newest and the manager's worker thread is
 * gone, so each step completes before the next. cancel instead holds a lock to stall the worker
 * mid-operation and sends CANCEL at that moment. waitsInSetStatus and worker find that thread by
 * its state, stack and name.
 */
package com.calretra.songs.chifayarab;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.calretra.songs.chifayarab.Audio535853_PlaylistManager.*;
import static org.junit.Assert.*;

/**
 * Drives Audio535853_PlaylistManager as Android starts it: expand and save, save and load back,
 * cancel, and the ways a load fails.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	private static final String PREFIX = "com.calretra.songs.chifayarab.Audio535853.PlaylistManager.";
	/**
	 * Extras use a prefix without Audio535853, unlike the actions and broadcasts.
	 */
	private static final String EXTRA = "com.calretra.songs.chifayarab.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
		}
	};

	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		for(String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		// The current playlist is static, so each test resets it to an empty one with id p1 and
		// name Songs.
		setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "Songs").build());
	}

	@After
	public void stopListening() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@Test
	public void expandBuildsTheNewPlaylistAndSavesIt() throws Exception {
		// Fields set before expanding are expected to carry into the expanded playlist.
		getCurrentPlaylist().title = "Title";
		getCurrentPlaylist().version = "2";
		run("PLAYLIST_SAVED", expand());
		assertEquals("p1", got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		// Expanding sends PLAYLIST_EXPANDED first and then saves, so run waits for PLAYLIST_SAVED.
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", got.get(0).getAction());
		// Expected order: the six playlist fields, then file, title, description and track type
		// for each track, taken from the four arrays at the same index; two tracks make 14
		// entries.
		List<String> want = new ArrayList<>(Arrays.asList("p1", "Songs", "Title", null, null, "2"));
		Resources res = app.getResources();
		String[][] arrays = { res.getStringArray(R.array.Audio535853_files), res.getStringArray(R.array.Audio535853_titles),
				res.getStringArray(R.array.Audio535853_descriptions), res.getStringArray(R.array.Audio535853_track_types) };
		for(int i = 0; i < arrays[0].length; i++) {
			for(String[] array : arrays) {
				want.add(array[i]);
			}
		}
		// Fails on empty arrays, where the comparison would pass with no tracks at all.
		assertTrue(want.size() > 6);
		assertEquals(want, fields(getCurrentPlaylist()));
		assertEquals(PlaylistStatus.SAVED, readStatus(app));
		assertFalse(isSavingOrExpanding(app));
	}

	@Test
	public void saveThenLoadKeepsEveryField() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p2", null);
		// Non-ASCII text, an empty author and null values check that a save and load keep each
		// value, with null kept apart from empty.
		expander.title = "Ünïcode ♫";
		expander.author = "";
		Playlist saved = expander.addTracks(new String[] { "a.mp3", "http://127.0.0.1/live" }, new String[] { "A", null },
				new String[] { "", "Live" }, new String[] { "file", "stream" }).build();
		setCurrentPlaylist(saved);
		run("PLAYLIST_SAVED", save());
		// Cleared so the playlist compared below can only come from the file.
		setCurrentPlaylist(null);
		// A maximum age of one minute accepts the file just written.
		assertEquals("p2", run("PLAYLIST_LOADED", loadIntent(app, "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L)).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertNotSame(saved, getCurrentPlaylist());
		assertEquals(fields(saved), fields(getCurrentPlaylist()));
		assertEquals(PlaylistStatus.FRESH, readStatus(app));
	}

	@Test
	public void cancelStopsALoadOrAnExpand() throws Exception {
		Playlist old = getCurrentPlaylist();
		// A saved file exists, so the load would succeed if it were not cancelled.
		run("PLAYLIST_SAVED", save());
		assertEquals("CANCELLED_LOADING", cancel(loadIntent(app, "list")));
		assertEquals("CANCELLED_EXPANDING", cancel(expand()));
		assertSame(old, getCurrentPlaylist());
		// The cancelled calls left the playlist as it was, and the status is the later cancel's.
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
	}

	@Test
	public void loadReportsMissingStaleAndBrokenFiles() throws Exception {
		assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
		assertEquals("NOT_FOUND", notLoaded(loadIntent(app, "list")));
		run("PLAYLIST_SAVED", save());
		// Waiting 50 ms makes the file older than the 20 ms maximum age below.
		AppStart.runFor(50);
		assertEquals("STALE", notLoaded(loadIntent(app, "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 20L)));
		try(FileOutputStream out = app.openFileOutput("list", Context.MODE_PRIVATE)) {
			// Four bytes that the test expects to fail when read as a playlist.
			out.write(new byte[] { 0, 0, 1, 2 });
		}
		assertEquals("ERROR_LOADING", notLoaded(loadIntent(app, "list")));
		assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
	}

	private Intent expand() {
		return expandIntent(app, "list", R.array.Audio535853_files, R.array.Audio535853_titles, R.array.Audio535853_descriptions, R.array.Audio535853_track_types);
	}

	private Intent save() {
		return new Intent(PREFIX + "action.SAVE", null, app, Audio535853_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "list");
	}

	private String notLoaded(Intent load) throws InterruptedException {
		return run("PLAYLIST_NOT_LOADED", load).getStringExtra(EXTRA + "STATUS");
	}

	/** Starts the intent as the app does; runs until the manager has sent that broadcast and stopped. */
	private Intent run(String name, Intent intent) throws InterruptedException {
		got.clear();
		app.startService(intent);
		AppStart.runUntil(() -> !got.isEmpty() && got.get(got.size() - 1).getAction().endsWith(name) && worker() == null);
		return got.get(got.size() - 1);
	}

	/**
	 * Sends CANCEL while the manager's worker has taken the intent but waits to persist its first
	 * status (the test holds the lock of Android's preferences cache); returns the one answer's status.
	 */
	private String cancel(Intent intent) throws Exception {
		got.clear();
		// Both starts happen inside the lock, so CANCEL is queued while the worker is still stuck
		// before writing any status.
		synchronized(Class.forName("android.app.ContextImpl")) {
			app.startService(intent);
			AppStart.runServices();
			// Polls for up to five seconds for the worker to block in setStatus; after that the
			// cancel is sent anyway.
			for(long end = System.currentTimeMillis() + 5000; !waitsInSetStatus(worker()) && System.currentTimeMillis() < end; ) {
				Thread.yield();
			}
			app.startService(new Intent(PREFIX + "action.CANCEL", null, app, Audio535853_PlaylistManager.class));
			AppStart.runServices();
		}
		// After the lock is released, waits for the worker to end and delivers any broadcast still
		// queued.
		AppStart.runUntil(() -> worker() == null);
		AppStart.runServices();
		// A single broadcast: the cancelled operation sends only its cancel status, with no
		// result.
		assertEquals(1, got.size());
		return got.get(0).getStringExtra(EXTRA + "STATUS");
	}

	/** Whether the thread is blocked inside the manager's setStatus, not somewhere else such as its message queue. */
	private static boolean waitsInSetStatus(Thread thread) {
		// BLOCKED means waiting to enter a monitor, as the held lock causes; a thread idle in its
		// queue is WAITING or TIMED_WAITING instead.
		if(thread.getState() == Thread.State.BLOCKED) {
			for(StackTraceElement frame : thread.getStackTrace()) {
				if(frame.getClassName().equals(Audio535853_PlaylistManager.class.getName()) && frame.getMethodName().equals("setStatus")) {
					return true;
				}
			}
		}
		return false;
	}

	/** The manager's worker thread, there until the service is destroyed. */
	private static Thread worker() {
		for(Thread thread : Thread.getAllStackTraces().keySet()) {
			if(thread.getName().contains("Audio535853_PlaylistManager")) {
				return thread;
			}
		}
		return null;
	}

	private static List<String> fields(Playlist playlist) {
		// Six playlist fields and then four per track, so two playlists compare equal just when
		// every value matches in order, nulls included.
		List<String> fields = new ArrayList<>(Arrays.asList(playlist.id, playlist.name, playlist.title, playlist.author, playlist.description, playlist.version));
		for(AudioItem track : playlist.tracks) {
			fields.addAll(Arrays.asList(track.file, track.title, track.description, track.trackType));
		}
		return fields;
	}
}
