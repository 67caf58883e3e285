/*
 * Runs AudioCacheService on app cache file c1 against a LocalServer that serves body at /song.mp3,
 * and records the local broadcasts whose actions end in the listed suffixes. Each step calls the
 * service directly, then waits with AppStart.runUntil for the broadcast that reports it, as
 * loading, saving and downloading end on other threads. Destroying the controller and selecting
 * the same file again stands for a restart, so the new instance must find what the old one saved.
 * After each test, the latest controller is destroyed and the server closed.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import static com.calretra.songs.chifayarab.FileDownloader.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService as the audio screen uses it, with its loader, saver, updater and FileDownloader
 * run as the system runs them, downloading from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	private final Application ctx = RuntimeEnvironment.getApplication();
	private final List<Intent> got = new ArrayList<>();
	{
		// Recording starts in this initializer, ahead of the service built by the last field, so
		// broadcasts sent as the service starts, such as the loader's FILE_NOT_FOUND, are caught.
		FileDownloaderTest.record(got, "AudioCache", ".broadcast.STATUS_CHANGE", ".broadcast.DOWNLOADED", ".broadcast.DELETED",
				".broadcast.ERROR", ".broadcast.SAVED", ".broadcast.ALREADY_IN_CACHE", "Loader.broadcast.LOADED", "Loader.broadcast.FILE_NOT_FOUND");
	}
	private final LocalServer server = new LocalServer();
	private final byte[] body = "ID3 a song".getBytes();
	private final String url = server.serve("/song.mp3", 200, "audio/mpeg", body);
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service = select("c1");

	/**
	 * Declares Exception for the checked exceptions the field initializers can throw, which Java
	 * requires of every constructor.
	 */
	public AudioCacheServiceTest() throws Exception {
	}

	@After
	public void stop() {
		controller.destroy();
		server.close();
	}

	/** A new instance, as the system creates it, on the cache file the app selects. */
	private AudioCacheService select(String filename) {
		AudioCacheService.putCacheMap(filename, null);
		service = (controller = Robolectric.buildService(AudioCacheService.class).create()).get();
		service.selectCache(filename, false);
		return service;
	}

	private boolean has(String action) {
		// Matched by ending: ".LOADED" with its dot meets the loader's LOADED but not DOWNLOADED.
		return got.stream().anyMatch(i -> i.getAction().endsWith(action));
	}

	private List<String> statuses() {
		// In arrival order, leaving out broadcasts that carry no status.
		return got.stream().map(i -> i.getStringExtra("com.calretra.songs.chifayarab.extra.STATUS")).filter(Objects::nonNull).collect(Collectors.toList());
	}

	/** Whether the download of uri held the foreground, on the download channel, until it ended. */
	private boolean downloadedInForeground(String uri) throws Exception {
		assertTrue(service.enqueueDownload(uri));
		assertEquals("audio_cache", shadowOf(service).getLastForegroundNotification().getChannelId());
		AppStart.runUntil(() -> has("DOWNLOADED"));
		return shadowOf(service).isForegroundStopped();
	}

	@Test
	public void downloadsSavesReloadsAndFindsItCached() throws Exception {
		// The first instance on c1 finds no saved file.
		AppStart.runUntil(() -> has("FILE_NOT_FOUND"));
		// A null URL is refused before the service enters the foreground.
		assertFalse(service.enqueueDownload(null));
		assertNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(downloadedInForeground(url));
		AppStart.runUntil(() -> has("SAVED"));
		assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses().toString());
		String path = service.getCachePath(url);
		assertTrue(path.startsWith(service.cacheMap.getCacheDirectory()));
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		controller.destroy();
		service = select("c1");
		// DOWNLOADED is already among the recorded actions, so the bare suffix "LOADED" would
		// match at once.
		AppStart.runUntil(() -> has(".LOADED"));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
		assertEquals(path, service.getCachePath(url));
		// A cached URL is still accepted, but it is answered with ALREADY_IN_CACHE, and this
		// instance never goes into the foreground.
		assertTrue(service.enqueueDownload(url));
		AppStart.runUntil(() -> has("ALREADY_IN_CACHE"));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aChangeWhileTheSaverWritesIsSavedWhenTheServiceStops() throws Exception {
		// Registered before the service's receiver, so the entry changes after the saver has
		// written the map and before the service hears SAVED.
		int[] saves = new int[1];
		// The category is added because an intent matches a filter only when the filter lists
		// every category the intent carries.
		IntentFilter filter = new IntentFilter("com.calretra.songs.chifayarab.AudioCacheSaver.broadcast.SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if(saves[0]++ == 0) {
					service.setStatus(url, CacheItem.Status.READY);
				}
			}
		}, filter);
		// The instance from the field initializer is replaced, so its successor registers its
		// receiver after this one.
		controller.destroy();
		service = select("c1");
		assertTrue(downloadedInForeground(url));
		AppStart.runUntil(() -> has("SAVED"));
		controller.destroy();
		// The second SAVED comes from the save that the destroyed instance makes of the READY
		// change.
		AppStart.runUntil(() -> saves[0] == 2);
		service = select("c1");
		AppStart.runUntil(() -> has(".LOADED"));
		// READY shows that the change made during the first save reached the file.
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);
	}

	@Test
	public void updaterRecordsADownloadForAnotherCacheFile() throws Exception {
		assertTrue(service.enqueueDownload(url));
		// Selecting c2 while the download for c1 runs leaves recording it to the updater.
		service.selectCache("c2", false);
		// The service tells of the download once the updater has saved it.
		AppStart.runUntil(() -> has("DOWNLOADED"));
		AudioCacheMap map = new AudioCacheMap(null);
		try(DataInputStream in = new DataInputStream(ctx.openFileInput("c1"))) {
			map.read(in);
		}
		assertTrue(map.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, map.getItem(url).status);
		assertArrayEquals(body, Files.readAllBytes(new File(map.getCachePath(url)).toPath()));
		// The service, now on c2, does not hold the URL.
		assertFalse(service.isPresent(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deletesACachedFileOrReportsWhyNot() throws Exception {
		assertTrue(downloadedInForeground(url));
		File file = new File(service.getCachePath(url));
		// A directory that is not empty cannot be deleted.
		assertTrue(file.delete() && new File(file, "x").mkdirs());
		// deleteCache returns true even though this delete fails; the failure comes later as a
		// broadcast whose error message names the file.
		assertTrue(service.deleteCache(url));
		String error = ctx.getString(R.string.unable_to_delete_file, file.getPath());
		AppStart.runUntil(() -> got.stream().anyMatch(i -> error.equals(i.getStringExtra(EXTRA_ERROR_MESSAGE))));
		// A failed delete leaves the entry cached.
		assertTrue(service.isCached(url));
		// With x gone the directory is empty, so it can be deleted.
		assertTrue(new File(file, "x").delete() && service.deleteCache(url));
		AppStart.runUntil(() -> has("DELETED"));
		assertFalse(file.exists() || service.isCached(url));
		// The entry stays in the map, back at READY.
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);
	}

	@Test
	public void cancelAndErrorEndTheForeground() throws Exception {
		CountDownLatch latch = new CountDownLatch(1);
		HttpServer slow = FileDownloaderTest.blocking(latch);
		String slowUrl = "http://127.0.0.1:" + slow.getAddress().getPort() + "/slow.mp3";
		assertTrue(service.enqueueDownload(slowUrl));
		AppStart.runUntil(() -> statuses().contains("DOWNLOADING"));
		// The cancel goes to FileDownloader as a start intent, which runServices inside runUntil
		// hands to it.
		ctx.startService(new Intent(ACTION_CANCEL, null, ctx, FileDownloader.class).putExtra(EXTRA_FROM_URI, slowUrl));
		AppStart.runUntil(() -> statuses().contains("CANCELLED"));
		assertTrue(shadowOf(service).isForegroundStopped());
		latch.countDown();
		AppStart.runFor(500);
		slow.stop(0);
		// The entry keeps CANCELLED even after the slow server is released and stopped.
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(slowUrl).status);
		// A path the server does not serve, so this download ends in ERROR.
		String missing = server.url("/missing.mp3");
		assertTrue(service.enqueueDownload(missing));
		AppStart.runUntil(() -> statuses().contains("ERROR"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(missing).status);
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
