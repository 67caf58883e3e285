/*
 * A background service that loads, expands and saves the current playlist, working through one
 * queued intent at a time. Callers build intents with loadIntent or expandIntent. onHandleIntent
 * dispatches on the action, and every outcome ends in a local broadcast. Each step's status is
 * stored in shared preferences, so static helpers such as isExpanding can read it from any
 * ContextWrapper. The most recent loaded or expanded playlist is kept in a static field, which an
 * EXPAND needs to have been set first. A CANCEL intent is caught in onStartCommand, and it flags
 * the loader and expander that the worker checks.
 */
package com.calretra.songs.chifayarab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535853_PlaylistManager extends IntentService
{
  private static final String PREFS_NAME = "com.calretra.songs.chifayarab.Audio535853.PlaylistManager";

  private static final String EXTRA_FILENAME  = "com.calretra.songs.chifayarab.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID  = "com.calretra.songs.chifayarab.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID  = "com.calretra.songs.chifayarab.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.calretra.songs.chifayarab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.calretra.songs.chifayarab.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS  = "com.calretra.songs.chifayarab.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.calretra.songs.chifayarab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS  = "com.calretra.songs.chifayarab.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID  = "com.calretra.songs.chifayarab.PlaylistManager.extra.PLAYLIST_ID";
  private static final String STATUS_KEY = "STATUS";

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the IntentService worker thread.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * This is static, so it outlives the service instance and is shared with the static getters and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  public Audio535853_PlaylistManager()
  {
    super("Audio535853_PlaylistManager");
  }

  /**
   * Returns null on cancellation, failure, staleness, a missing file or an I/O error, with the
   * cause recorded in status. It returns a Playlist only when the status is FRESH.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs) {
	Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
	if (loader != null) {
      try {
        long time = System.currentTimeMillis();
    	loader.load(this, filename);
        if ((loader.isCancelled()) || (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
          return playlist;
        }
        // For example, with maxAgeMs equal to one day, a timestamp 25 hours old gives a diff above
        // maxAgeMs, so the result is STALE. A maxAgeMs of 0 turns off this check.
        long diff = time - loader.timestamp;
        // A playlist older than the allowed age (or from the future) is stale
        if ((maxAgeMs > 0) && ((diff < 0) || (diff > maxAgeMs))) {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = new Playlist(loader, this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the new playlist before the caller broadcasts
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
    	setStatus(PlaylistStatus.ERROR_LOADING);
      }
        	
	}
	return playlist;
  }
  
  /**
   * This reads the status written by setStatus. It returns UNKNOWN when nothing has been stored
   * yet.
   */
  static PlaylistStatus readStatus(ContextWrapper cw)
  {
	  PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, 0);
	  if (settings == null ) {
		  return status;
	  }
	  if (settings.contains(STATUS_KEY)) {
		  status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
	  }
	  return status;
  }
  
    public static String getPrefix()
    {
      return "com.calretra.songs.chifayarab.Audio535853.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
  	  currentPlaylist = playlist;
    }
  
  /**
   * A null or empty filename, or a null playlist, skips straight to ERROR_SAVING and an error
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
	  if ((playlist != null) && (filename != null) && !"".equals(filename)) {
	    setStatus(PlaylistStatus.SAVING);
	    loader = new Playlist.PlaylistLoader(playlist);
	    if (loader == null) {
	      return;
	    }
	    try {
	      loader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
	      DataOutputStream dos = null;
	      try {
	        dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
	        loader.write(dos);
	        loader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
	      } catch (IOException e) {
	        // The exception is rethrown so the outer catch logs it and execution falls through to
	        // the error status below. The finally block still flushes and then closes the stream.
	        loader.state = Playlist.PlaylistLoader.LoaderState.FAILED;
	        throw e;
	      } finally {
	        if (dos != null) {
	          try {
	            dos.flush();
	          } finally {
	            dos.close();
	          }
	        }
	      }
	      // This point is reached only after a complete write. A PLAYLIST_SAVED broadcast carries
	      // the filename.
	      setStatus(PlaylistStatus.SAVED);
	      Intent intent = new Intent();
	      intent.setAction("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.broadcast.PLAYLIST_SAVED");
	      intent.addCategory(Intent.CATEGORY_DEFAULT);
	      intent.putExtra(EXTRA_FILENAME, filename);
	      broadcastManager.sendBroadcast(intent);
	      return;
	    } catch (IOException e) {
	      e.printStackTrace();
	    }
	  }
	  setStatus(PlaylistStatus.ERROR_SAVING);
	  broadcastError(filename, null);
	}
  
  /**
   * The status is kept both in memory and in shared preferences. commit() writes synchronously, so
   * readStatus in another component sees the value as soon as this returns.
   */
  private void setStatus(PlaylistStatus status) {
	  this.status = status;
	  SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	  if (settings != null) {
		  SharedPreferences.Editor editor = settings.edit();
		  if (editor != null) {
			  editor.putString(STATUS_KEY, status.name());
		      editor.commit();
		  }
	  }
  }

  /**
   * The broadcast always carries the current status name. The filename and playlist id are added
   * only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

    static boolean isExpanding(ContextWrapper cw)
    {
      return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
      PlaylistStatus playlistStatus = readStatus(cw);
      return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
      return currentPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
      PlaylistStatus playlistStatus = readStatus(cw);
      return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }
  
  @Override
  public void onCreate() {
	  super.onCreate();
	  broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
	  // The loader is not marked cancelled while the service status is SAVING. A pending or
	  // running expander is always cancelled.
	  if ((status != PlaylistStatus.SAVING) && 
		  (loader != null) &&
		  ((loader.state == Playlist.PlaylistLoader.LoaderState.LOADING) ||
	       (loader.state == Playlist.PlaylistLoader.LoaderState.SAVING))) {
		  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  }
	  if ((expander != null) && 
	      ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
	       (expander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING))) {
		  expander.cancel();
	  }
	  super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so a CANCEL takes effect while an
    // earlier intent is still being handled. The CANCEL intent is still queued afterwards through
    // the super call.
    if ((intent != null) && ("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
           loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  static Intent loadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.action.LOAD", null, context, Audio535853_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check. Without this extra, onHandleIntent falls back
    // to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static Intent expandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
  {
    Intent intent = new Intent("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.action.EXPAND", null, context, Audio535853_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
    intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
    intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
    intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
    // EXPAND intents built here always ask for a save afterwards. onHandleIntent overrides that
    // request when the filename is empty.
    intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
    return intent;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
	if (intent == null) {
	  return;
	}

	String action = intent.getAction();
	if ("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.action.LOAD".equals(action)) {
	  setStatus(PlaylistStatus.LOADING);
	  String filename = intent.getStringExtra(EXTRA_FILENAME);
	  long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
	  if ((filename == null) || "".equals(filename)) {
	    setStatus(PlaylistStatus.ERROR_LOADING);
	    broadcastError(filename, null);
	    return;
	  }
	  // The cancel flags are checked after the load returns, so a cancel during loading is
	  // reported as CANCELLED_LOADING. This happens even if a playlist was produced.
	  Playlist playlist = loadPlaylist(filename, maxAge);
	  if (cancelled || ((loader != null) && loader.isCancelled()) ||
	      ((expander != null) && expander.isCancelled())) {
	      setStatus(PlaylistStatus.CANCELLED_LOADING);
		  broadcastError(filename, null);
	      return;
	  }
	  if (playlist != null) {
		if (playlist != null) {
	      Intent broadcast = new Intent();
	      broadcast.setAction("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.broadcast.PLAYLIST_LOADED");
	      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	      currentPlaylist = playlist;
	      broadcast.putExtra(EXTRA_FILENAME, filename);
	      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	      broadcastManager.sendBroadcast(broadcast);
		}
	  } else {
		  Intent broadcast = new Intent();
		  broadcast.setAction("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		  // NOT_LOADED carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
		  // ERROR_LOADING.
		  broadcast.putExtra(EXTRA_STATUS, status.name());
		  broadcast.putExtra(EXTRA_FILENAME, filename);
		  broadcastManager.sendBroadcast(broadcast);
	  }
	} else if ("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.action.EXPAND".equals(action)) {
	  setStatus(PlaylistStatus.EXPANDING);
	  // Expansion builds on the static current playlist. Without an earlier LOAD or
	  // setCurrentPlaylist, it ends in ERROR_EXPANDING.
	  Playlist oldPlaylist = currentPlaylist;
	  String playlistId = null;
	  if (oldPlaylist != null) {
		playlistId = oldPlaylist.id;
	  } else {
	    setStatus(PlaylistStatus.ERROR_EXPANDING);
	    broadcastError(null, null);
	    return;
	  }
	  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	  int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	  int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	  int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	  String filename = intent.getStringExtra(EXTRA_FILENAME);
	  boolean save = ("".equals(filename) ? false :
		  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	  Playlist newPlaylist = null;
	  if (cancelled) {
	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		broadcastError(null, oldPlaylist.id);
	    return;
	  } else if (oldPlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
    	  // A new expander starts from the old playlist's id and name, and the title, author,
    	  // description and version are copied across. The four resource string arrays are then
    	  // appended as tracks.
    	  expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
    	  if (expander != null) {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            expander.title = oldPlaylist.title;
            expander.author = oldPlaylist.author;
            expander.description = oldPlaylist.description;
            expander.version = oldPlaylist.version;
            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    	  }
        }
	  }
	  if ((expander != null) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    broadcastError(null, playlistId);
	    return;
	  }
      if (newPlaylist != null) {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the old playlist before currentPlaylist is replaced by the
        // expanded one.
        AudioService.onPlaylistExpanded(oldPlaylist);
        if (newPlaylist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = newPlaylist;
          broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(broadcast);
        }
        // The save runs on this same worker thread, so the status moves on from EXPANDED to SAVING
        // and then to SAVED or ERROR_SAVING.
        if (save) {
          savePlaylist(newPlaylist, filename);
        }
        return;
      } 
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
      return;
    } else if ("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.action.SAVE".equals(action)) {
      setStatus(PlaylistStatus.SAVING);
      // This saves whatever playlist is current, under the filename taken from the intent.
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      return;
    } else if ("com.calretra.songs.chifayarab.Audio535853.PlaylistManager.action.CANCEL".equals(action)) {
      // Cancellation is handled in onStartCommand
    }

  }
}
