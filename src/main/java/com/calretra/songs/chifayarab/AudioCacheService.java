/*
 * Keeps one current audio cache map, from remote uris to local files, and runs its downloads,
 * saves and loads through the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services. Requests come in through onStartCommand or bound calls such as
 * download and deleteCache. Each worker reports back by local broadcast to one of four inner
 * receivers. The receivers update cacheMap, downloadingUris, activeDownloads and the saving and
 * loading names, then re-broadcast AudioCache events for the UI. Maps pass to the saver and loader
 * by filename through the static cacheMaps registry. onCreate must register the receivers before
 * any worker replies, and the foreground notification lasts from the first started download until
 * activeDownloads drops back to zero.
 */
package com.calretra.songs.chifayarab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
	/**
	 * Name of the map file that cacheMap belongs to. SAVE_CACHE and LOAD_CACHE fall back to it
	 * when no name is given, and download tags each request with it so replies can be matched to
	 * the current map.
	 */
	String currentFilename = "";

	LocalBroadcastManager localBroadcastManager;

	/**
	 * A load deferred until the running save finishes; the saver receiver starts it on any save
	 * outcome, and loadFile clears it once started.
	 */
	private String pendingFilename = "";
	/**
	 * File the loader is working on; loadFile drops a second request for the same name, and the
	 * loader's cancel, not-found and error replies count only for this name.
	 */
	private String loadingFilename;

	/**
	 * Created on the first put and shared by every instance in the process; the LOADED handler
	 * reads back the map stored under a loaded filename, and startSave stores the map before the
	 * saver runs.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null map removes the entry, because ConcurrentHashMap does not accept null values; a null
	 * or empty filename is ignored.
	 */
	public static void putCacheMap(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (map != null) {
					cacheMaps.put(filename, map);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	/**
	 * Returns null for a null or empty name, an unknown name, or when nothing has been put yet.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0) {
			if (cacheMaps != null) {
				map = cacheMaps.get(filename);
			}
		}
		return map;
	}

	/**
	 * Reads the boolean "notfound_" plus the filename from the private "AudioCacheService"
	 * preferences, defaulting to false; filename must not be null, since length() is called on it.
	 */
	static boolean wasNotFound(Context context, String filename) {
		boolean wasNotFound = false;
		if (filename.length() > 0) {
			SharedPreferences nodePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (nodePrefs != null) {
				wasNotFound = nodePrefs.getBoolean("notfound_" + filename, false);
			}
		}
		return wasNotFound;
	}

	/**
	 * Sets the same preference key that wasNotFound reads; apply() commits in memory at once and
	 * writes to disk in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences nodePrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (nodePrefs != null) {
				SharedPreferences.Editor editor = nodePrefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}

	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Set on every item status change and after a load or merge; compared with lastSaveTime to
	 * decide whether a save is due.
	 */
	private long lastChangeTime;
	/**
	 * Set from saveStartTime, not from the moment SAVED arrives. Example: a save starts at 1000,
	 * an item changes at 1500, and SAVED arrives at 2000; lastSaveTime becomes 1000, which is
	 * below 1500, so the map still counts as changed.
	 */
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * Both times start at 0, so this is false until the first change.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built once and reused, so each progress update mutates and re-posts the same notification;
	 * the "audio_cache" channel it names is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * One is added for each download that download() actually starts, and one is taken off on each
	 * counted completion, cancel or error. It is clamped at 0, and reaching 0 saves a changed map
	 * and leaves the foreground state.
	 */
	private int activeDownloads;

	private String savingFilename;

	/**
	 * Uris currently in flight; reset to null whenever it empties, and isDownloading treats null
	 * as empty.
	 */
	private Set<String> downloadingUris;
	private void addDownloading(String uri) {
		if (downloadingUris == null) {
			downloadingUris = new ArraySet<>();
		}
		downloadingUris.add(uri);
	}
	boolean isDownloading(String uri) {
		return downloadingUris != null && uri != null && downloadingUris.contains(uri);
	}

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Attached to each map that becomes current. Every status change marks the cache changed,
	 * broadcasts STATUS_CHANGE with the status name and filename, and then forwards the change to
	 * listener.
	 */
	private AudioCacheController.StatusListener itemListener =  new AudioCacheController.StatusListener() {

		@Override
		public void onStatusChanged(String filename, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();

			intent.setAction("com.calretra.songs.chifayarab.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			intent.putExtra("com.calretra.songs.chifayarab.extra.STATUS", status.name());
			intent.putExtra("com.calretra.songs.chifayarab.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);
			if (listener != null) {
				listener.onStatusChanged(filename, status);
			}
		}

	};

	/**
	 * Receives each status change after the broadcast; when null, only the broadcast is sent.
	 */
	private AudioCacheController.StatusListener listener;

	/**
	 * Turns the map's own delete outcome into a DELETED broadcast, or an ERROR broadcast carrying
	 * the unable_to_delete_file text with the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onDeleted(String filename, String pathname, boolean wasDeleted) {
			if (wasDeleted) {
				broadcastDeleted(filename, pathname);
			} else {
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, pathname));
			}
		}
	};

	/**
	 * Replaced in onCreate if it is null or AudioCacheMap.EMPTY; onCreate also attaches
	 * itemListener to it.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * The loader's result arrives later through AudioCacheLoaderReceiver. A null or empty name, or
	 * the name already loading, is dropped without effect.
	 */
	void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.calretra.songs.chifayarab.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * The map is registered under the filename before the saver starts so the saver can look it up
	 * by name. A second save for the name already saving is skipped. startForegroundService is
	 * used, so on Android O and later the saver has to enter the foreground soon after it starts.
	 */
	private void startSave(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			if (!filename.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, map);
				intent.putExtra("com.calretra.songs.chifayarab.extra.FILENAME", filename);
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Saves under currentFilename; when that is empty, startSave does nothing.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSave(currentFilename, cacheMap);
		}
	}

	/**
	 * Saves whether or not anything changed; the conditional form is the ONLY_IF_CHANGED extra in
	 * onStartCommand.
	 */
	void saveCache(String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * With no registered map, a fresh one is registered and a load starts; the LOADED reply later
	 * calls back here with isLoaded true. With a registered map, listeners are re-attached, and
	 * after a load the previous current map is merged into it. Example: select "a" registers an
	 * empty map; downloads change it; the loader then stores the file's map under "a"; on LOADED
	 * that map gets merged with the earlier one and becomes current.
	 */
	void selectCache(String filename, boolean isLoaded) {
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = itemListener;
			putCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = itemListener;
			if (isLoaded && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		currentFilename = filename;
	}

	/**
	 * Replies for any name other than savingFilename are ignored, so a save that was superseded or
	 * abandoned has no effect here.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calretra.songs.chifayarab.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Stamped with the save's start, so a change made while the saver wrote still counts.
					lastSaveTime = saveStartTime;
					Intent bi = new Intent();
					bi.setAction("com.calretra.songs.chifayarab.AudioCache.broadcast.SAVED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.calretra.songs.chifayarab.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(bi);

					// Clearing the name lets the next startSave for the same file go ahead.
					savingFilename = "";

					// Starts the load that was waiting for this save.
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.calretra.songs.chifayarab.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// lastSaveTime is left alone, so the map still counts as changed and the next
					// saveIfChanged tries again.
					broadcastCancelled(filename);

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.calretra.songs.chifayarab.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Sends the generic error with an empty FILE extra; as with cancel, the map
					// stays marked changed.
					broadcastError();

					savingFilename = "";

					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the loader's replies. A normal load makes the loaded map current, while a
	 * MERGE_AND_DELETE load folds another file into the current map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calretra.songs.chifayarab.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// In merge mode the loaded file is absorbed into the current data and then
					// removed, instead of becoming the current file.
					boolean isMerging = intent.getBooleanExtra("com.calretra.songs.chifayarab.extra.MERGE_AND_DELETE", false);
					if (isMerging) {
						// Merge the loaded map into the current one, then delete the loaded file
						boolean wasFound = false;
						// Merging the current file into itself is skipped, as is a load that left
						// no map in the registry.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
							AudioCacheMap map = getCacheMap(filename);
							if (map != null) {
								if (map != null) {
									map.deleteListener = mapListener;
									map.statusListener = itemListener;
									if (map != cacheMap && cacheMap != null) {
										map.merge(cacheMap);
									}
									// The loaded map becomes current but is registered under
									// currentFilename. Example: current "main", loaded "old": the
									// "old" map absorbs main's entries, is stored as "main", and
									// the "old" entry is removed below.
									cacheMap = map;
									putCacheMap(currentFilename, cacheMap);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the file is deleted in the background and the
								// outcome is not used.
								File nodeFile = getFileStreamPath(filename);
								String deletePath = nodeFile.getAbsolutePath();
								if (nodeFile.exists()) {
									new FileDeleteTask(
											new FileDeleteTask.Callback() {
												@Override
												public void onComplete(boolean success) {
												}
											}
									).execute(
											deletePath
									);
								}

								// Afterwards wasNotFound returns true for this name, which tells
								// callers the file has been consumed.
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(filename);
									}
								}
								wasFound = true;
							}
						}
						// Marking a change makes the next saveIfChanged write the merged map under
						// the current name; the merge path returns before loadingFilename is
						// cleared.
						if (wasFound) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						return;
					}
					else if (filename.equals(currentFilename)) {
						// selectCache with isLoaded true merges what was gathered before the load
						// into the loaded map.
						selectCache(filename, true);

						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}

					} else {
						// A load for a file that is no longer current is dropped without a
						// broadcast.
						return;
					}

					// The merged map differs from the file on disk, so it is marked for saving.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
					// Clearing the name lets loadFile request this file again.
					loadingFilename = "";

				}
			} else if ("com.calretra.songs.chifayarab.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.calretra.songs.chifayarab.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
				// In merge mode a missing file is only recorded; for a normal load it is reported
				// as a generic error.
				boolean isMerging = intent.getBooleanExtra("com.calretra.songs.chifayarab.extra.MERGE_AND_DELETE", false);
				if (isMerging) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.calretra.songs.chifayarab.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
				boolean isMerging = intent.getBooleanExtra("com.calretra.songs.chifayarab.extra.MERGE_AND_DELETE", false);
				// Errors in merge mode are not reported.
				if (isMerging) {
					return;
				}
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which records finished downloads into map files that
	 * are not current. Its extras use KEY and PATH rather than FROM_URI and TO_PATH.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.calretra.songs.chifayarab.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.calretra.songs.chifayarab.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("com.calretra.songs.chifayarab.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.calretra.songs.chifayarab.extra.AUTOPLAY", false);
					// The autoplay PendingIntent is sent before any bookkeeping; a cancelled
					// PendingIntent is ignored.
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.calretra.songs.chifayarab.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}						
					}
					// Only uris counted by download() take activeDownloads down; the others are
					// only re-broadcast.
					if (isDownloading(fromUri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(fromUri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						activeDownloads--;
						// Example: with one download left, the count goes from 1 to 0, a changed
						// map is saved, and stopForeground(true) also removes the notification.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("com.calretra.songs.chifayarab.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// Cancel and error from the updater only release the uri and the count; no
				// broadcast is sent for them.
				String fromUri = intent.getStringExtra("com.calretra.songs.chifayarab.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(fromUri);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.calretra.songs.chifayarab.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.calretra.songs.chifayarab.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(fromUri);
						if (downloadingUris.isEmpty()) {
							downloadingUris = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. isActiveFilename is true when the request was tagged with the
	 * current map's name; events for other maps are still handled when the uri exists in the
	 * current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isActiveFilename = false;
			String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.AUDIO_CACHE_FILENAME");
			if (filename != null && filename.equals(currentFilename)) {
				isActiveFilename = true;
			}
			if ("com.calretra.songs.chifayarab.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FROM_URI");
				// Marks the uri DOWNLOADING, adds it to the in-flight set, and re-broadcasts with
				// its target path.
				if (fromUri != null && fromUri.length() > 0 && (isActiveFilename || cacheMap.isPresent(fromUri))) {
					String toPath = intent.getStringExtra("com.calretra.songs.chifayarab.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

					addDownloading(fromUri);
										
					Intent bi = new Intent();
					bi.setAction("com.calretra.songs.chifayarab.AudioCache.broadcast.DOWNLOADING");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.calretra.songs.chifayarab.extra.FROM_URI", fromUri);
					bi.putExtra("com.calretra.songs.chifayarab.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(bi);
				}
			}
			// A plain if rather than else-if; since the action equals only one string, at most one
			// of the two blocks runs.
			if ("com.calretra.songs.chifayarab.FileDownloader.broadcast.DOWNLOADED".equals(action)) {				
				String fromUri = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// Both this block and the updater block below run when the uri belongs to
					// another map but is also present in the current one.
					if (isActiveFilename || cacheMap.isPresent(fromUri)) {
						String toPath = intent.getStringExtra("com.calretra.songs.chifayarab.extra.TO_PATH");
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.calretra.songs.chifayarab.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.calretra.songs.chifayarab.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}						
						}

						// The read happens before the uri is removed from the set, so it reflects
						// whether this download was counted.
						boolean wasDownloading = isActiveFilename || isDownloading(fromUri);
						if (downloadingUris != null) {
							downloadingUris.remove(fromUri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (wasDownloading) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another map's name is handed to AudioCacheUpdater
					// with all original extras plus the map name, key and path, so that map file
					// records it; the reply comes through AudioCacheUpdaterReceiver.
					if (!isActiveFilename) {
						String toPath = intent.getStringExtra("com.calretra.songs.chifayarab.extra.TO_PATH");
						
						// Nothing is handed off without all three of map name, uri and target
						// path.
						if (filename == null || filename.isEmpty()) { return; }
						if (fromUri == null || fromUri.isEmpty()) { return; }
						if (toPath == null || toPath.isEmpty()) { return; }
						
						Intent ui = new Intent("com.calretra.songs.chifayarab.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							ui.putExtras(intent.getExtras());
						}
						ui.putExtra("com.calretra.songs.chifayarab.extra.AUDIO_CACHE_FILENAME", filename);
						ui.putExtra("com.calretra.songs.chifayarab.extra.KEY", fromUri);
						ui.putExtra("com.calretra.songs.chifayarab.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, ui);
					}
				}
			} else if ("com.calretra.songs.chifayarab.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isActiveFilename || cacheMap.isPresent(fromUri))) {
					// Missing byte counts default to 0.
					long progressBytes = intent.getLongExtra("com.calretra.songs.chifayarab.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.calretra.songs.chifayarab.extra.TOTAL_BYTES", 0);
					String toPath = intent.getStringExtra("com.calretra.songs.chifayarab.extra.TO_PATH");
					String contentText = "";
					// The notification shows only the last path segment. Example:
					// "/data/cache/song.mp3" gives "song.mp3"; when no slash is found a backslash
					// is tried, and with neither the whole path is shown.
					if (toPath != null) {
						int i = toPath.lastIndexOf('/');
						if (i < 0) {
							i = toPath.lastIndexOf('\\');
						}
						if (i >= 0) {
							contentText = toPath.substring(i+1);
						} else {
							contentText = toPath;
						}
					}
					// Byte counts are cast to int for setProgress, so values above 2147483647 wrap
					// around.
					Notification notification = getNotificationBuilder()
							.setContentText(contentText)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();
					// Posts under the same id that startForeground used, so this updates the
					// foreground notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.calretra.songs.chifayarab.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isActiveFilename || cacheMap.isPresent(fromUri))) {
					// The status is set even for an uncounted uri; the count changes only for the
					// current map's requests or uris still in flight.
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					if (isActiveFilename || isDownloading(fromUri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(fromUri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.calretra.songs.chifayarab.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isActiveFilename || cacheMap.isPresent(fromUri))) {
					// A message from the downloader goes out with the uri as FILE; without one,
					// the generic error is sent.
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					String errorMessage = intent.getStringExtra("com.calretra.songs.chifayarab.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						broadcastError();
					}
					if (isActiveFilename || isDownloading(fromUri)) {
						if (downloadingUris != null) {
							downloadingUris.remove(fromUri);
							if (downloadingUris.isEmpty()) {
								downloadingUris = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Sent for downloads finished in the current map and for those finished by AudioCacheUpdater.
	 */
	void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction("com.calretra.songs.chifayarab.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.calretra.songs.chifayarab.extra.FROM_URI", fromUri);
		intent.putExtra("com.calretra.songs.chifayarab.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
		
	}

	/**
	 * Carries an empty FILE extra and no message, so listeners cannot tell which item failed.
	 */
	void broadcastError() {
		Intent intent = new Intent();

		intent.setAction("com.calretra.songs.chifayarab.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.calretra.songs.chifayarab.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();

		intent.setAction("com.calretra.songs.chifayarab.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.calretra.songs.chifayarab.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.calretra.songs.chifayarab.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Callers pass the item key and the local path; the key goes out under FROM_URI.
	 */
	void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();

		intent.setAction("com.calretra.songs.chifayarab.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.calretra.songs.chifayarab.extra.FROM_URI", fromUri);
		intent.putExtra("com.calretra.songs.chifayarab.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.calretra.songs.chifayarab.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.calretra.songs.chifayarab.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction("com.calretra.songs.chifayarab.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.calretra.songs.chifayarab.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Each bind returns a new ServiceBinder wrapping this instance.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * These lookups read the current map; after onDestroy clears it they return false,
	 * CacheItem.empty() or "".
	 */
	public boolean isCached(String fromUri) {
		return (cacheMap != null) ? cacheMap.isCached(fromUri) : false;
	}

	public CacheItem getItem(String filename) {
		return (cacheMap != null) ? cacheMap.getItem(filename) : CacheItem.empty();
	}

	public String getCachePath(String fromUri) {
		return (cacheMap != null) ? cacheMap.getCachePath(fromUri) : "";
	}

	/**
	 * A plain download: no overwrite, no autoplay.
	 */
	public boolean enqueueDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true whenever storage is available and the item is cached, even before the
	 * background delete finishes; the real outcome arrives later as DELETED or ERROR. If the file
	 * is already gone, the item is reset to uncached and READY with no broadcast.
	 */
	public boolean deleteCache(final String filename) {
		boolean isDeleted = false;
		if (cacheMap != null && filename != null && filename.length() > 0) {
			if (StorageUtils.isStorageAvailable()) {
				if (cacheMap.isCached(filename)) {
					String path = cacheMap.getCachePath(filename);
					if (path != null && path.length() > 0) {
						File file = new File(path);
						if (file.exists()) {
							new FileDeleteTask(
									new FileDeleteTask.Callback() {
										@Override
										public void onComplete(boolean success) {
											// Runs after the task finishes and acts on whatever
											// map is current at that moment.
											if (success) {
												cacheMap.setCached(filename, false);
												cacheMap.setStatus(filename, CacheItem.Status.READY);
												broadcastDeleted(filename, path);
											}
											else {
												broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
											}
										}
									}
									).execute(
											path
											);
						} else {
							cacheMap.setCached(filename, false);
							cacheMap.setStatus(filename, CacheItem.Status.READY);
						}
					}
					isDeleted = true;
				}
			}
		}
		return isDeleted;
	}

	/**
	 * Returns true without counting when the uri is already in flight. Only a download that is
	 * started increments activeDownloads and puts the service in foreground. Returns true for an
	 * existing cached file (ALREADY_IN_CACHE) or a started download, and false for a null or empty
	 * uri or missing storage.
	 */
	public boolean download(final String fromUri, boolean isOverwrite, boolean isAutoplaying, PendingIntent autoplayIntent) {
		boolean isEnqueued = false;

		// Checked before the null test; isDownloading returns false for a null uri, so a null uri
		// still reaches the checks below.
		if (isDownloading(fromUri)) {
			return true;
		}

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// An item marked cached whose file is missing falls through and is downloaded again.
			if (!isOverwrite && cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getCachePath(fromUri);
				File file = new File(toPath);
				if (file.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					Intent bi = new Intent();
					bi.setAction("com.calretra.songs.chifayarab.AudioCache.broadcast.ALREADY_IN_CACHE");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.calretra.songs.chifayarab.extra.FROM_URI", fromUri);
					bi.putExtra("com.calretra.songs.chifayarab.extra.TO_PATH", toPath);
					localBroadcastManager.sendBroadcast(bi);
					return true;
				}
			}

			if (StorageUtils.isStorageAvailable()) {						
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The count is raised before startForeground, and each raise is matched by a
				// decrement in one of the receivers.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				
				// The cache directory is created first, then the target path is chosen and stored
				// in the map before FileDownloader starts, so the item already points at its file.
				new File(cacheMap.getCacheDirectory()).mkdirs();
				String toPath = cacheMap.createCachePath(fromUri);
				cacheMap.setCachePath(fromUri, toPath);
				
				Intent fi = new Intent(this, FileDownloader.class);
				fi.putExtra("com.calretra.songs.chifayarab.extra.FROM_URI", fromUri);
				fi.putExtra("com.calretra.songs.chifayarab.extra.TO_PATH", cacheMap.getCachePath(fromUri));
				fi.putExtra("com.calretra.songs.chifayarab.extra.ACCEPT_HEADER", "audio/*");
				fi.putExtra("com.calretra.songs.chifayarab.extra.AUTOPLAY", isAutoplaying);
				// Tagging with the current map's name lets replies that arrive after a map switch
				// be sent to AudioCacheUpdater.
				fi.putExtra("com.calretra.songs.chifayarab.extra.AUDIO_CACHE_FILENAME", currentFilename);
				fi.putExtra("com.calretra.songs.chifayarab.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					fi.putExtra("com.calretra.songs.chifayarab.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				fi.putExtra("com.calretra.songs.chifayarab.extra.OVERWRITE", false);
				// The downloader is told to reject text/html responses.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				fi.putStringArrayListExtra("com.calretra.songs.chifayarab.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);						
				startService(fi);
				addDownloading(fromUri);
				isEnqueued = true;
			}
		}
		return isEnqueued;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// From Android O on, the "audio_cache" channel named by the notification builder has to
		// exist before anything is posted to it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = itemListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calretra.songs.chifayarab.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.calretra.songs.chifayarab.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.calretra.songs.chifayarab.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.calretra.songs.chifayarab.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.calretra.songs.chifayarab.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calretra.songs.chifayarab.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.calretra.songs.chifayarab.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.calretra.songs.chifayarab.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calretra.songs.chifayarab.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.calretra.songs.chifayarab.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.calretra.songs.chifayarab.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.calretra.songs.chifayarab.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.calretra.songs.chifayarab.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.calretra.songs.chifayarab.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.calretra.songs.chifayarab.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only brings the service up so onCreate can register its receivers.
		if (action.equals("com.calretra.songs.chifayarab.AudioCache.action.START")) {

		} else if (action.equals("com.calretra.songs.chifayarab.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			// With ONLY_IF_CHANGED set, the save runs only when a change has come after the last
			// save.
			boolean isConditional = intent.getBooleanExtra("com.calretra.songs.chifayarab.extra.ONLY_IF_CHANGED", false);
			if (!isConditional || hasChangedSinceSave()) {
				saveCache(filename);
			}
		} else if (action.equals("com.calretra.songs.chifayarab.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.calretra.songs.chifayarab.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
			}
			loadFile(filename);
		} else if (action.equals("com.calretra.songs.chifayarab.AudioCache.action.SET_ITEM")) {

		} else if (action.equals("com.calretra.songs.chifayarab.AudioCache.action.DOWNLOAD")) {
			download(
					intent.getStringExtra("com.calretra.songs.chifayarab.extra.FROM_URI"),
					intent.getBooleanExtra("com.calretra.songs.chifayarab.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.calretra.songs.chifayarab.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.calretra.songs.chifayarab.extra.AUTOPLAY_INTENT")
					);
		} else if (action.equals("com.calretra.songs.chifayarab.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.calretra.songs.chifayarab.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Called when all clients have unbound with unbindService()
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Persistence here is the map's cached flag.
	 */
	public void setPersistent(String filename, boolean isPersistent) {
		if (cacheMap != null) {
			cacheMap.setCached(filename, isPersistent);
		}
	}

	/**
	 * This and the other setters below do nothing once onDestroy has cleared the map.
	 */
	public void setProgress(String filename, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(filename, progress);
		}
	}

	public void setStatus(String filename, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(filename, status);
		}
	}

	public boolean isPresent(String filename) {
		return (cacheMap != null) ? cacheMap.isPresent(filename) : false;
	}
}
