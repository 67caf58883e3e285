/*
 * Starts Audio535853 through AppStart as a launcher would and checks what it shows: each list
 * row's two text views and the track info dialog. Playlist loading, downloads and stream lookups
 * end on other threads and post back, so each step waits with AppStart.runUntil instead of a fixed
 * delay. launchWith writes a playlist file in the format PlaylistLoader reads, so the screen
 * starts from those tracks, and choose works a row's context menu by entry label.
 */
package com.calretra.songs.chifayarab;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio screen as the launcher starts it: its playlist, its cache downloads and its track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio535853Test
{
	private Audio535853 audio;

	@Test
	public void firstStartListsTheArraysThenTheNextStartReadsTheSavedPlaylist() throws Exception {
		audio = AppStart.launch(Audio535853.class);
		String[] titles = audio.getResources().getStringArray(R.array.Audio535853_titles);
		// Both conditions are awaited, since a full list alone does not show that the playlist was
		// written.
		AppStart.runUntil(() -> Audio535853_PlaylistManager.readStatus(audio) == PlaylistStatus.SAVED && list().getChildCount() == titles.length);
		assertArrayEquals(titles, shown(android.R.id.text1));
		// Three file tracks not yet in the cache, and one stream.
		assertArrayEquals(new String[] { "Not downloaded", "Not downloaded", "Not downloaded", "Live stream" }, shown(android.R.id.text2));
		// A new process starts without a current playlist.
		Audio535853_PlaylistManager.setCurrentPlaylist(null);
		audio = AppStart.launch(Audio535853.class);
		AppStart.runUntil(() -> list().getChildCount() == titles.length);
		// FRESH shows that the second start read the file the first one saved.
		assertEquals(PlaylistStatus.FRESH, Audio535853_PlaylistManager.readStatus(audio));
		assertArrayEquals(titles, shown(android.R.id.text1));
	}

	@Test
	public void downloadsATrackShowsItsTagsAndDeletesIt() throws Exception {
		try(LocalServer server = new LocalServer()) {
			// The 5000 zero bytes served here are checked below against the cached file's length.
			String url = server.serve("/song.mp3", 200, "audio/mpeg", new byte[5000]);
			launchWith(new AudioItem(url, "Song", "A song", "file"));
			choose(0, "Download");
			AppStart.runUntil(() -> "Downloaded".equals(shown(android.R.id.text2)[0]));
			// AppStart.service hands back the one running instance, the same one launch bound for
			// the screen, so this is the path the download wrote.
			String path = ((AudioCacheService)AppStart.service(new Intent(audio, AudioCacheService.class))).getCachePath(url);
			assertEquals(5000, new File(path).length());
			// Robolectric's retriever returns metadata only as added for a path, so the tags go in
			// before Track info reads the file.
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
			ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
			choose(0, "Track info");
			AppStart.runUntil(() -> audio.showingTrackInfo);
			// infoText joins the visible views with spaces; the stream view is not among them for
			// a file track.
			assertEquals("Song Artist Album 1999 A song", infoText());
			ShadowDialog.getLatestDialog().dismiss();
			choose(0, "Delete download");
			AppStart.runUntil(() -> "Not downloaded".equals(shown(android.R.id.text2)[0]));
			assertFalse(new File(path).exists());
		}
	}

	@Test
	public void showsTheInfoOfAStreamOfAFailingStreamAndOfAPlainTrack() throws Exception {
		// Port 0 takes a free loopback port; the thread below answers a single connection.
		ServerSocket icy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try(Socket socket = icy.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				boolean metadata = false;
				// Reads request header lines up to the blank one, noting whether the fetcher asked
				// for metadata.
				for(String line; !(line = in.readLine()).isEmpty(); ) {
					metadata |= line.equalsIgnoreCase("Icy-MetaData: 1");
				}
				// Like a SHOUTcast server, it sends metadata only when asked for.
				String block = "StreamTitle='Now playing';";
				OutputStream out = socket.getOutputStream();
				// With icy-metaint 4 the fetcher skips "abcd", then reads the length byte 2, so 2
				// × 16 = 32 bytes, and finds StreamTitle in the block padded with NUL characters
				// to those 32 bytes.
				out.write(("HTTP/1.0 200 OK\r\nicy-name: Test FM\r\nicy-genre: Pop\r\nicy-br: 128\r\n"
						+ (metadata ? "icy-metaint: 4\r\n\r\nabcd\2" + block + new String(new char[32 - block.length()]) : "\r\n")).getBytes("ISO-8859-1"));
			}
			catch(Exception e) {
			}
		}).start();
		// A port taken and then freed has no listener, so connecting is refused and the fetcher
		// reports -1.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String refused = "http://127.0.0.1:" + closed.getLocalPort() + "/radio";
		closed.close();
		launchWith(new AudioItem("http://127.0.0.1:" + icy.getLocalPort() + "/radio", "Radio", "A radio", "stream"),
				new AudioItem(refused, "Gone", "", "stream"), new AudioItem("http://127.0.0.1:1/plain.mp3", "Plain", "Not cached", "file"));
		choose(0, "Track info");
		AppStart.runUntil(() -> audio.showingTrackInfo);
		// The stream view holds name, genre, bitrate with " kbps" and the title now playing, one
		// per line, between the track's title and description.
		assertEquals("Radio Test FM\nPop\n128 kbps\nNow playing A radio", infoText());
		ShadowDialog.getLatestDialog().dismiss();
		// Runs the main looper so the dismissal is handled before showingTrackInfo is read.
		AppStart.runServices();
		assertFalse(audio.showingTrackInfo);
		choose(1, "Track info");
		AppStart.runUntil(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(refused, audio.lastBadUrl);
		// Robolectric's removeDialog forgets the dialog without dismissing it.
		assertNull(shadowOf(audio).getDialogById(3));
		// The third track is a file not in the cache; its info is read right after choose, with no
		// wait.
		choose(2, "Track info");
		assertEquals("Plain Not cached", infoText());
		icy.close();
	}

	private ListView list() {
		return (ListView)audio.findViewById(R.id.track_list);
	}

	private String[] shown(int id) {
		String[] texts = new String[list().getChildCount()];
		for(int i = 0; i < texts.length; i++) {
			texts[i] = ((TextView)list().getChildAt(i).findViewById(id)).getText().toString();
		}
		return texts;
	}

	/** The visible texts of dialog 2, in order. */
	private String infoText() {
		StringBuilder text = new StringBuilder();
		for(int id : new int[] { R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description }) {
			TextView view = (TextView)ShadowDialog.getLatestDialog().findViewById(id);
			if(view.getVisibility() == View.VISIBLE) {
				text.append(text.length() > 0 ? " " : "").append(view.getText());
			}
		}
		return text.toString();
	}

	/** Picks an entry of a row's context menu, as a long press and a tap would. */
	private void choose(int row, String entry) {
		// The menu comes up as the latest dialog, an AlertDialog whose list view holds the entries
		// by label.
		audio.openContextMenu(list().getChildAt(row));
		ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		for(int i = 0; i < menu.getCount(); i++) {
			if(entry.equals(menu.getAdapter().getItem(i).toString())) {
				// runServices then passes any service start the entry caused on to its service.
				menu.performItemClick(menu.getChildAt(i), i, i);
				AppStart.runServices();
				return;
			}
		}
		fail(entry + " is not offered");
	}

	/** Starts the screen with the tracks as a saved playlist, as a later start finds it. */
	private void launchWith(AudioItem... tracks) throws Exception {
		// Built with no tracks and no fields set; the tracks are added after build.
		Playlist playlist = new Playlist.PlaylistExpander("Audio535853", "Songs").build();
		playlist.tracks.addAll(Arrays.asList(tracks));
		Context app = RuntimeEnvironment.getApplication();
		// Mode 0 makes a private file; write stamps the current time and writes the fields and
		// tracks in the order load reads them.
		try(DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio535853_playlist", 0))) {
			new Playlist.PlaylistLoader(playlist).write(out);
		}
		audio = AppStart.launch(Audio535853.class);
		AppStart.runUntil(() -> list().getChildCount() == tracks.length);
	}
}
