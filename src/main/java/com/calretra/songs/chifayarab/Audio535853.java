/*
 * Top-level screen listing the current playlist's tracks, with the cache state of each one.
 * onCreate registers a local receiver, starts the cache service, binds to it and asks the playlist
 * manager to load the saved playlist. Each broadcast either builds a first playlist or refills the
 * adapter. Track info lookups open progress dialog 3. Their results fill the trackInfo fields,
 * which updateTrackInfoViews copies into dialog 2. streamInfoFetcher and tagReader mark the
 * running lookup, and stopTrackInfoLookup clears them so that late results are dropped.
 */
package com.calretra.songs.chifayarab;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;

/**
 * The app's main screen: lists the playlist's tracks with their cache status, downloads or deletes
 * a track's cached copy from its context menu and shows a track's info in dialog 2 (dialog 3
 * while it is looked up).
 */
public class Audio535853 extends AndromoActivity implements ServiceConnection
{
	/**
	 * When a stream's URL equals this value, its lookup is skipped and UnableToGetInfoTask runs
	 * straight away.
	 */
	String lastBadUrl;
	/**
	 * These fields hold the text for dialog 2; a null or empty field hides its row when the views
	 * are filled.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Reset to false when dialog 2 is dismissed.
	 */
	boolean showingTrackInfo;

	private ArrayAdapter<AudioItem> adapter;
	private AudioCacheService cacheService;
	/**
	 * A non-null streamInfoFetcher or tagReader is the lookup in progress; a new lookup replaces
	 * it.
	 */
	private StreamInfoFetcher streamInfoFetcher;
	private Thread tagReader;
	private View trackInfoView;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// No saved playlist yet: the first one is made from the resource arrays and saved.
			if ((Audio535853_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				Audio535853_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio535853", getString(R.string.Audio535853_activity_title)).build());
				startService(Audio535853_PlaylistManager.expandIntent(Audio535853.this, "Audio535853_playlist", R.array.Audio535853_files,
						R.array.Audio535853_titles, R.array.Audio535853_descriptions, R.array.Audio535853_track_types));
			}
			else {
				// Every other registered action, including cache status changes and cache loads,
				// refills the list, which redraws each row's status line.
				showPlaylist();
			}
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio535853_activity_title);
		// Each row shows the track title in text1 and statusText in text2; rows drawn before the
		// service binds get an empty status.
		adapter = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				((TextView)row.findViewById(android.R.id.text1)).setText(getItem(position).title);
				((TextView)row.findViewById(android.R.id.text2)).setText(statusText(getItem(position)));
				return row;
			}
		};
		ListView list = (ListView)findViewById(R.id.track_list);
		list.setAdapter(adapter);
		registerForContextMenu(list);
		// Playlist and cache broadcasts share one receiver; the filter also carries the default
		// category that those intents are sent with.
		IntentFilter filter = new IntentFilter(Audio535853_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio535853_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio535853_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
		filter.addAction("com.calretra.songs.chifayarab.AudioCache.broadcast.STATUS_CHANGE");
		filter.addAction("com.calretra.songs.chifayarab.AudioCache.broadcast.LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before any service is started, so their broadcasts already
		// have a listener; local broadcasts are not kept for later receivers.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		startService(new Intent("com.calretra.songs.chifayarab.AudioCache.action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
		startService(Audio535853_PlaylistManager.loadIntent(this, "Audio535853_playlist"));
	}

	@Override
	protected void onDestroy() {
		// Stopping the lookup first means a tag reader that finishes later leaves its result
		// undelivered.
		stopTrackInfoLookup(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(this);
		super.onDestroy();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onServiceConnected(ComponentName name, IBinder binder) {
		// The local binder hands over the service object itself, which stays usable until
		// onServiceDisconnected clears it.
		cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
		cacheService.selectCache("Audio535853_cache", false);
		// Rows drawn before the binding showed an empty status, so they are redrawn now.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cacheService = null;
	}

	private void showPlaylist() {
		// With no current playlist the list is left empty.
		adapter.clear();
		if (Audio535853_PlaylistManager.getCurrentPlaylist() != null) {
			adapter.addAll(Audio535853_PlaylistManager.getCurrentPlaylist().tracks);
		}
	}

	private String statusText(AudioItem item) {
		// Streams are never cached, so they always show the fixed stream text.
		if (item.isStream()) {
			return getString(R.string.stream);
		}
		if (cacheService == null) {
			return "";
		}
		CacheItem cacheItem = cacheService.getItem(item.file);
		// The array is in CacheItem.Status order.
		return getResources().getStringArray(R.array.Audio535853_cache_status)[(cacheItem.cached ? CacheItem.Status.DOWNLOADED : cacheItem.status).ordinal()];
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Menu ids are 1 for info, 2 for download and 3 for delete. Streams, and any track while
		// the service is unbound, offer only info.
		AudioItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		menu.setHeaderTitle(item.title);
		menu.add(0, 1, 0, R.string.track_info);
		if (!item.isStream() && cacheService != null) {
			if (cacheService.isCached(item.file)) {
				menu.add(0, 3, 0, R.string.delete_download);
			}
			else {
				menu.add(0, 2, 0, R.string.download);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Dispatches on the ids assigned in onCreateContextMenu; any other id goes to the default
		// handling.
		AudioItem item = adapter.getItem(((AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId()) {
		case 1:
			showTrackInfo(item);
			return true;
		case 2:
			cacheService.enqueueDownload(item.file);
			return true;
		case 3:
			cacheService.deleteCache(item.file);
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * A stream's info comes from its server, a cached track's from the tags of its file, any
	 * other track shows its title and description.
	 */
	private void showTrackInfo(final AudioItem item) {
		if (item.isStream()) {
			// This repeated URL gets no new request.
			if (item.file.equals(lastBadUrl)) {
				runOnUiThread(new UnableToGetInfoTask(this));
				return;
			}
			// Dialog 3 stays up until a listener or task takes it down; cancelling it stops this
			// lookup.
			showDialog(3);
			final ShowTrackInfoListener listener = new ShowTrackInfoListener(this, item);
			streamInfoFetcher = new StreamInfoFetcher(item.file, new StreamInfoFetcher.Listener() {
				@Override
				public void onStreamInfo(StreamInfo info) {
					listener.onStreamInfo(info);
				}

				@Override
				public void onError(String url, int code) {
					listener.onError(url, code);
					runOnUiThread(new UnableToGetInfoTask(Audio535853.this));
				}
			});
			streamInfoFetcher.start();
		}
		else if (cacheService != null && cacheService.isCached(item.file)) {
			showDialog(3);
			// The cache path is read on the UI thread, before the reader thread starts.
			final String path = cacheService.getCachePath(item.file);
			final TagsListener listener = new TrackInfoLoadCallback(this, item);
			tagReader = new Thread() {
				@Override
				public void run() {
					// tags stays null when setDataSource or extraction throws, and the listener
					// then gets null.
					TrackTags tags = null;
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try {
						retriever.setDataSource(path);
						tags = new TrackTags(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
								retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
								retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
					}
					catch (RuntimeException e) {
						// Not a file the platform can read: the dialog opens without tags.
					}
					try {
						retriever.release();
					}
					catch (IOException e) {
					}
					final TrackTags result = tags;
					// Captured so that the UI-thread check can tell whether this thread is still
					// the current lookup; a later lookup also replaces tagReader, so its
					// predecessor's result is dropped.
					final Thread reader = this;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// A stopped lookup drops its result.
							if (tagReader == reader) {
								listener.onTags(result);
							}
						}
					});
				}
			};
			tagReader.start();
		}
		else {
			// A track that is neither a stream nor cached shows only what the playlist holds, with
			// no lookup.
			runOnUiThread(new ShowTrackInfoTask(this, item));
		}
	}

	/**
	 * Fills the track info fields for a stream, the stream's info going into trackInfoShoutcast,
	 * and opens dialog 2.
	 */
	void showStreamInfo(AudioItem item, StreamInfo info) {
		// The base fields are filled synchronously first, and then the stream text is added on top
		// of them.
		new ShowTrackInfoTask(this, item).run();
		StringBuilder text = new StringBuilder();
		// Non-empty parts are joined with newlines, skipping null or empty ones. For example, name
		// "Jazz", an empty genre and bitrate 128 give "Jazz\n128 kbps".
		for (String part : new String[] { info.name, info.genre, info.bitrate == null ? null : info.bitrate + " kbps", info.description, info.title }) {
			if (!TextUtils.isEmpty(part)) {
				text.append(text.length() > 0 ? "\n" : "").append(part);
			}
		}
		trackInfoShoutcast = text.toString();
		updateTrackInfoViews(this);
	}

	static void stopTrackInfoLookup(Audio535853 audio) {
		if (audio.streamInfoFetcher != null) {
			audio.streamInfoFetcher.cancel();
			audio.streamInfoFetcher = null;
		}
		// The reader thread cannot be stopped, so it runs to the end; clearing the reference makes
		// its result fail the tagReader check.
		audio.tagReader = null;
	}

	/**
	 * Drops dialog 2 so that showDialog(2) builds it again from the fields.
	 */
	static void resetTrackInfoDialog(Audio535853 audio) {
		audio.removeDialog(2);
	}

	/**
	 * Puts the fields into dialog 2's views, hiding the empty ones.
	 */
	static void updateTrackInfoViews(Audio535853 audio) {
		// Before dialog 2 has been built there are no views, so the fields wait until
		// onCreateDialog fills them.
		if (audio.trackInfoView == null) {
			return;
		}
		String[] values = { audio.trackInfoTitle, audio.trackInfoArtist, audio.trackInfoAlbum, audio.trackInfoYear, audio.trackInfoShoutcast, audio.trackInfoDescription };
		int[] ids = { R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description };
		// values and ids are parallel arrays: index i puts field i into the view with id i.
		for (int i = 0; i < ids.length; i++) {
			TextView view = (TextView)audio.trackInfoView.findViewById(ids[i]);
			view.setText(values[i]);
			view.setVisibility(TextUtils.isEmpty(values[i]) ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 3 is the progress dialog; any other id builds the track info dialog 2.
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.looking_up_track_info));
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Backing out of the progress dialog ends the lookup, so its result never
					// opens dialog 2.
					stopTrackInfoLookup(Audio535853.this);
				}
			});
			return dialog;
		}
		// The view is inflated fresh for every build, and the current fields are copied in at
		// once.
		trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		updateTrackInfoViews(this);
		Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				showingTrackInfo = false;
			}
		});
		return dialog;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio535853_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// This is a top-level screen with no parent, so Up is never shown and Up presses are never
		// handled here.
		return new String[0];
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
