/*
 * Starts the FileDownloader service with intents built as the app builds them and checks how each
 * download from a loopback HTTP server ends. A receiver registered by every instance appends each
 * matching local broadcast to got in arrival order. events reduces those broadcasts to the last
 * word of their actions, and last reads an extra of the newest one. Each test starts a download,
 * drives the looper with AppStart until the awaited event arrives, then checks the event order,
 * the extras and the files left behind.
 */
package com.calretra.songs.chifayarab;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import static com.calretra.songs.chifayarab.FileDownloader.*;
import static org.junit.Assert.*;

/**
 * FileDownloader as the app starts it, downloading from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	{
		// Runs as an instance initializer, so the receiver is registered before any test starts
		// the service.
		record(got, "FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
	}
	private final LocalServer server = new LocalServer();
	private final File dir = ctx.getFilesDir();

	public FileDownloaderTest() throws Exception {
	}

	/** Records the app's local broadcasts of the events. */
	static void record(List<Intent> got, String prefix, String... events) {
		IntentFilter filter = new IntentFilter();
		for(String event : events) {
			filter.addAction("com.calretra.songs.chifayarab." + prefix + event);
		}
		// Intents carrying the default category still match, because every category of an intent
		// must be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter);
	}

	/** A loopback server whose answer's body waits for the latch. */
	static HttpServer blocking(CountDownLatch latch) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Headers with a four-byte length go out at once, so the client starts downloading
			// while the body is held back.
			exchange.sendResponseHeaders(200, 4);
			try {
				// Blocks until the test counts the latch down, which keeps the download open for a
				// cancel; an interrupt just lets the body be written early.
				latch.await();
			}
			catch(InterruptedException ignored) {
			}
			exchange.getResponseBody().write(new byte[4]);
			exchange.close();
		});
		server.start();
		return server;
	}

	@After
	public void stop() {
		server.close();
	}

	private void download(String url, File to, boolean overwrite) {
		// The timestamp 1000 is what the cancel stamps are compared with, and listing text/html is
		// what makes the HTML page end in an error.
		ctx.startService(new Intent(ctx, FileDownloader.class).putExtra(EXTRA_FROM_URI, url).putExtra(EXTRA_TO_PATH, to.getPath())
				.putExtra(EXTRA_OVERWRITE, overwrite).putExtra(EXTRA_TIMESTAMP, 1000L)
				.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));
	}

	private List<String> events() {
		return got.stream().map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).collect(Collectors.toList());
	}

	private String last(String extra) {
		return got.get(got.size() - 1).getStringExtra(extra);
	}

	@Test
	public void downloadsByteForByteWithProgress() throws Exception {
		byte[] body = new byte[3000000];
		new Random(1).nextBytes(body);
		String url = server.serve("/a.mp3", 200, "audio/mpeg", body);
		File to = new File(dir, "a.mp3");
		download(url, to, true);
		AppStart.runUntil(() -> events().contains("DOWNLOADED"));
		assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), events());
		// The expected reports fall at 2097152 bytes, that is 2 MiB, and at the full 3000000,
		// which is also the total given in the second report.
		assertEquals(Arrays.asList(2097152L, 3000000L, 3000000L), Arrays.asList(got.get(1).getLongExtra(EXTRA_PROGRESS_BYTES, 0),
				got.get(2).getLongExtra(EXTRA_PROGRESS_BYTES, 0), got.get(2).getLongExtra(EXTRA_TOTAL_BYTES, 0)));
		assertEquals(url, last(EXTRA_FROM_URI));
		assertEquals(to.getPath(), last(EXTRA_TO_PATH));
		assertArrayEquals(body, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void htmlAndMissingPagesEndInError() throws Exception {
		// The charset parameter doesn't hide text/html, and /missing has no context on the server,
		// which therefore answers 404.
		download(server.serve("/page", 200, "text/html; charset=utf-8", new byte[10]), new File(dir, "page"), true);
		download(server.url("/missing"), new File(dir, "missing"), true);
		// Both downloads start before the wait, so four broadcasts mark the end, and the expected
		// order has the first download finish before the second begins.
		AppStart.runUntil(() -> got.size() == 4);
		assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), events());
		assertTrue(got.get(1).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertTrue(last(EXTRA_ERROR_MESSAGE).contains("404"));
		assertEquals(0, dir.list().length);
	}

	@Test
	public void cancelStopsOnlyAMatchingDownload() throws Exception {
		// An older cancel is ignored; one with no URI, or as new as the download, stops it.
		for(long stamp : new long[] { 999, 0, 1000 }) {
			got.clear();
			CountDownLatch latch = new CountDownLatch(1);
			HttpServer slow = blocking(latch);
			String url = "http://127.0.0.1:" + slow.getAddress().getPort() + "/b.mp3";
			download(url, new File(dir, "b.mp3"), true);
			AppStart.runUntil(() -> events().contains("DOWNLOADING"));
			ctx.startService(new Intent(ACTION_CANCEL, null, ctx, FileDownloader.class)
					.putExtra(EXTRA_FROM_URI, stamp == 0 ? null : url).putExtra(EXTRA_TIMESTAMP, stamp));
			// The cancel is handled while the body is still held back, before the latch opens.
			AppStart.runServices();
			latch.countDown();
			String end = stamp == 999 ? "DOWNLOADED" : "CANCELLED";
			AppStart.runUntil(() -> events().contains(end));
			// Half a second more lets any late broadcast show up in the checks below.
			AppStart.runFor(500);
			assertEquals(end, events().get(got.size() - 1));
			assertFalse(events().contains("ERROR") || events().contains(stamp == 999 ? "CANCELLED" : "DOWNLOADED"));
			assertEquals(url, last(EXTRA_FROM_URI));
			assertArrayEquals(stamp == 999 ? new String[] { "b.mp3" } : new String[0], dir.list());
			new File(dir, "b.mp3").delete();
			slow.stop(0);
		}
	}

	@Test
	public void keepsAnExistingFileWithoutOverwrite() throws Exception {
		File to = new File(dir, "c.mp3");
		// With overwrite off, the test expects a bare DOWNLOADED with no DOWNLOADING before it,
		// and the old bytes kept.
		Files.write(to.toPath(), "old".getBytes());
		download(server.serve("/c.mp3", 200, "audio/mpeg", "new".getBytes()), to, false);
		AppStart.runUntil(() -> events().contains("DOWNLOADED"));
		assertEquals("[DOWNLOADED]", events().toString());
		assertEquals(to.getPath(), last(EXTRA_TO_PATH));
		assertEquals("old", new String(Files.readAllBytes(to.toPath())));
	}

	@Test
	public void namesAFileInADirectoryFromTheUrl() throws Exception {
		File folder = new File(dir, "songs");
		folder.mkdir();
		// The target is the folder itself, so the expected file takes the URL's last segment,
		// d.mp3.
		download(server.serve("/d.mp3", 200, "audio/mpeg", "d".getBytes()), folder, true);
		AppStart.runUntil(() -> events().contains("DOWNLOADED"));
		assertEquals(new File(folder, "d.mp3").getPath(), last(EXTRA_TO_PATH));
		assertArrayEquals(new String[] { "d.mp3" }, folder.list());
	}
}
