package com.calretra.songs.chifayarab;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery203114 extends AndromoActivity implements ItemClickListener
{
	/**
	 * Static so the nested holder class can read these without an activity reference.
	 */
	private static boolean canShare;
	private static boolean canSetWallpaper;
	private static AndromoActivity.ParentNavigation navigationHelper;
	GalleryAdapter adapter;
	int displayMode;
	int permissionRequestCode;
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private int columnCount;
	private int lastPosition;
	private int layoutType;
	private int pendingPhotoIndex;
	private int thumbnailSize;
	private boolean wallpaperPending;
	private final BroadcastReceiver wallpaperReceiver;

	static
	{
		canShare = true;
		canSetWallpaper = !DeviceCapabilities.isWallpaperUnsupported();
		navigationHelper = new AndromoActivity.ParentNavigation();
	}

	public Gallery203114()
	{
		this.displayMode = -1;
		this.lastPosition = -1;
		this.layoutType = 1;
		this.wallpaperPending = false;
		this.wallpaperReceiver = new WallpaperSetReceiver();
		this.thumbnailSize = 0;
		this.columnCount = 0;
	}

	private Uri copyPhotoToStorage(final int n, final boolean b) {
		final String photoPath = this.getPhotoPath(n);
		File file = null;
		if(photoPath != "") {
			final Uri parse = Uri.parse(photoPath);
			if(parse != null) {
				String s = parse.getLastPathSegment();
				String substring = s.substring(s.lastIndexOf("."));
				// For wallpaper copies, the base name becomes "wallpaper" and the extension is
				// kept. "photo.png" becomes "wallpaper.png".
				if(b) {
					if(s == null || "".equals(s)) {
						s = "wallpaper";
						substring = ".jpg";
					}
					else {
						substring = s.substring(s.lastIndexOf("."));
						s = "wallpaper";
					}
				}
				else if(s == null || "".equals(s)) {
					s = "image";
					substring = ".jpg";
				}
				File publicDir;
				// API 8 added getExternalStoragePublicDirectory. Older builds put together the
				// same Pictures subfolder by hand.
				if(Build.VERSION.SDK_INT >= 8) {
					publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "harmonize songs");
				}
				else {
					publicDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "harmonize songs");
				}
				if(!publicDir.exists()) {
					publicDir.mkdirs();
				}
				String path = publicDir.getAbsolutePath();
				if(path != null) {
					path = uniqueFilePath(path, s, substring);
				}
				Uri uri;
				if(path != null) {
					uri = Uri.parse(path);
					if(uri != null) {
						file = new File(uri.getPath());
					}
				}
				else {
					uri = null;
				}
				if(file != null) {
					try {
						copyAssetToFile(this.getResources().getAssets().openFd(photoPath), file);
						// Asks the media scanner to index the copy, so the MediaStore lookup by
						// _data path in setAsWallpaper can find it.
						this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri));
						return uri;
					}
					catch(IOException ex) {
						ex.printStackTrace();
						// The URI is returned even when the copy threw. The partial copy is
						// deleted, so the caller finds no file to offer.
						file.delete();
						return uri;
					}
				}
				return uri;
			}
		}
		return null;
	}

	// Appends a counter to the file name until no file with that name exists.
	private static String uniqueFilePath(final String s, final String str, final String str2) {
		String s2 = str + str2;
		int n = 0;
		File file;
		// The counter starts at 1. If "wallpaper.jpg" exists, this tries "wallpaper1.jpg", then
		// "wallpaper2.jpg", and so on.
		for(file = new File(s, s2); file.exists(); file = new File(s, s2)) {
			s2 = str + ++n + str2;
		}
		return "file://" + s + File.separator + s2;
	}
	
	private static void copyAssetToFile(final AssetFileDescriptor assetFileDescriptor, final File file) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			// Copies in 8 KB chunks until read() returns -1 at end of stream.
			final byte[] array = new byte[8192];
			is = new BufferedInputStream(assetFileDescriptor.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(file));
			int n;
			while((n = is.read(array)) != -1) {
				os.write(array, 0, n);
			}
		}
		catch(IOException ex) {
			ex.printStackTrace();
			// Rethrown after logging so the caller's catch still runs.
			throw ex;
		}
		finally {
			try {
				if(is != null) {
					is.close();
				}
				if(os != null) {
					os.close();
				}
			}
			catch(IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	private String getPhotoPath(final int n) {
		// Indexes this array by adapter position, while the adapter lists the photo_index_files
		// array, so both arrays must keep the same length and order.
		final String[] stringArray = this.getResources().getStringArray(com.calretra.songs.chifayarab.R.array.Gallery203114_photo_files);
		String string;
		if(stringArray[n] != "") {
			// Asset paths are the fixed gallery folder plus the array entry. An empty entry yields
			// "", which callers treat as no photo.
			string = "Gallery203114/gallery_976831_833090_203114/" + stringArray[n];
		}
		else {
			string = "";
		}
		return string;
	}

	private void setAsWallpaper(final int pendingPhotoIndex) {
		if(Gallery203114.canSetWallpaper) {
			if(Build.VERSION.SDK_INT < 9 && !WallpaperChooser.isAvailable()) {
				// Old devices without a chooser: set the wallpaper directly from the asset.
				final String photoPath = this.getPhotoPath(pendingPhotoIndex);
				if(photoPath != "") {
					try {
						// Set before setStream so the WALLPAPER_CHANGED receiver shows the success
						// toast. It is reset on failure so an unrelated change later gives no
						// toast.
						this.wallpaperPending = true;
						try(final InputStream open2 = this.getResources().getAssets().open(photoPath)) {
							WallpaperManager.getInstance((Context)this).setStream(open2);
						}
						this.getActivityTitleForAnalytics();
					}
					catch(IOException ex4) {
						this.wallpaperPending = false;
						Toast.makeText((Context)this, com.calretra.songs.chifayarab.R.string.failed_to_set_wallpaper, 1).show();
					}
				}
				return;
			}
			if(Gallery203114.canSetWallpaper) {
				final String photoPath = this.getPhotoPath(pendingPhotoIndex);
				if(photoPath != "") {
					// canSetWallpaper is true on this path, so the copy is always named as a
					// wallpaper.
					final Uri copyPhotoToStorage = this.copyPhotoToStorage(pendingPhotoIndex, Gallery203114.canSetWallpaper);
					final File file = new File(copyPhotoToStorage.getPath());
					final String absolutePath = file.getAbsolutePath();
					final Cursor query = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ "_id" }, "_data=? ", new String[]{ absolutePath }, null);
					Uri withAppendedPath = null;
					if(query != null && query.moveToFirst()) {
						withAppendedPath = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(query.getInt(query.getColumnIndex("_id"))));
					}
					else if(file.exists()) {
						final ContentValues contentValues = new ContentValues();
						contentValues.put("_data", absolutePath);
						withAppendedPath = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
					}
					if(query != null) {
						query.close();
					}
					if(withAppendedPath != null) {
						final Intent intent2 = new Intent("android.intent.action.ATTACH_DATA");
						intent2.setDataAndType(withAppendedPath, "image/*");
						intent2.putExtra("mimeType", "image/*");
						// 3 is FLAG_GRANT_READ_URI_PERMISSION | FLAG_GRANT_WRITE_URI_PERMISSION,
						// letting the chosen app open the content URI.
						intent2.addFlags(3);
						final Intent createChooser = Intent.createChooser(intent2, this.getString(com.calretra.songs.chifayarab.R.string.set_as_chooser_title));
						// 268435456 is FLAG_ACTIVITY_NEW_TASK.
						createChooser.addFlags(268435456);
						this.getActivityTitleForAnalytics();
						try {
							this.startActivity(createChooser);
						}
						catch(ActivityNotFoundException ex) {
							// When no app handles ATTACH_DATA, this tries the fallback chooser
							// first, and otherwise sets the wallpaper directly from the asset.
							if(WallpaperChooser.hasFallback()) {
								WallpaperChooser.showFallback(this);
							}
							else {
								try {
									if(photoPath != "") {
										this.wallpaperPending = true;
										try(final InputStream open = this.getResources().getAssets().open(photoPath)) {
											WallpaperManager.getInstance((Context)this).setStream(open);
										}
										this.getActivityTitleForAnalytics();
									}
								}
								catch(IOException ex2) {
									this.wallpaperPending = false;
									Toast.makeText((Context)this, com.calretra.songs.chifayarab.R.string.failed_to_set_wallpaper, 1).show();
								}
								catch(NullPointerException ex3) {}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(final int i) {
		try {
			// The detail activity is looked up by name. If that class is absent, the click is
			// silently ignored.
			final Intent intent = new Intent((Context)this, Class.forName("com.calretra.songs.chifayarab.Gallery203114_Content"));
			// 67108864 is FLAG_ACTIVITY_CLEAR_TOP.
			intent.addFlags(67108864);
			intent.putExtra("index_position", i);
			ActivityLauncher.launch(this, intent);
		}
		catch(ClassNotFoundException ex) {}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(com.calretra.songs.chifayarab.R.string.Gallery203114_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(com.calretra.songs.chifayarab.R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Gallery203114.navigationHelper.isReachable((Context)this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		boolean onContextItemSelected = true;
		boolean b;
		// Item ids are adapter positions, so -1 (RecyclerView.NO_POSITION, an unbound holder) is
		// passed straight to the superclass.
		if(itemId == -1) {
			b = super.onContextItemSelected(menuItem);
		}
		else {
			// Group ids match onCreateContextMenu: 1 sets the wallpaper and 3 shares. Group 2 is
			// accepted but does nothing.
			switch(menuItem.getGroupId()) {
				default: {
					return super.onContextItemSelected(menuItem);
				}
				case 3: {
					Intent createChooser = null;
					if(Gallery203114.canShare) {
						if(Gallery203114.canShare) {
							final Intent intent = new Intent("android.intent.action.SEND");
							intent.setType("image/jpeg");
							final String photoPath = this.getPhotoPath(itemId);
							if(photoPath != "") {
								// Shares through a content URI built from the asset path, so
								// sharing needs no storage permission or file copy.
								intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.calretra.songs.chifayarab.provider.FileAssetProvider/" + photoPath));
								createChooser = Intent.createChooser(intent, this.getString(com.calretra.songs.chifayarab.R.string.share_using));
							}
						}
					}
					if(createChooser != null) {
						this.startActivity(createChooser);
						break;
					}
					break;
				}
				case 2: {
					break;
				}
				case 1: {
					if(Gallery203114.canSetWallpaper) {
						// The request code 2 must match the check in onRequestPermissionsResult.
						// pendingPhotoIndex keeps the chosen photo across the permission round
						// trip.
						this.permissionRequestCode = 2;
						this.pendingPhotoIndex = itemId;
						// A non-zero result means the permission is not PERMISSION_GRANTED (0).
						if(ContextCompat.checkSelfPermission((Context)this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
							if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
								final String string = this.getString(com.calretra.songs.chifayarab.R.string.file_save_permission_request);
								final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(final DialogInterface dialogInterface, final int which) {
										switch(which) {
											default: {
												return;
											}
											// -1 is BUTTON_POSITIVE. Any other button dismisses
											// the dialog without asking for the permission.
											case -1: {
												ActivityCompat.requestPermissions(Gallery203114.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Gallery203114.this.permissionRequestCode);
												return;
											}
										}
									}
								};
								new android.support.v7.app.AlertDialog.Builder((Context)this).setMessage(string).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener)onClickListener).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener)onClickListener).create().show();
							}
							else {
								ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
							}
						}
						else {
							this.setAsWallpaper(this.pendingPhotoIndex);
						}
						break;
					}
					break;
				}
			}
			b = onContextItemSelected;
		}
		return b;
	}

	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// Registered here and unregistered in onDestroy. These two calls must stay paired, or the
		// receiver leaks or the unregister throws.
		this.registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
		// -1 means the display mode has not been resolved yet.
		if(this.displayMode == -1) {
			this.displayMode = DisplayModeHelper.getDisplayMode((Context)this);
		}
		this.setToolbarTitle(com.calretra.songs.chifayarab.R.string.Gallery203114_activity_title);
		this.recyclerView = (RecyclerView)this.findViewById(com.calretra.songs.chifayarab.R.id.recycler);
		if(this.recyclerView != null) {
			final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
			// Fit square thumbnails of about a third of the shorter screen side across the width.
			this.thumbnailSize = Math.min(defaultDisplay.getWidth() / 3, defaultDisplay.getHeight() / 3);
			this.columnCount = defaultDisplay.getWidth() / this.thumbnailSize;
			// Rounds the column count up. A 1920×1080 screen gives 360 px, and 1920/360 = 5.33
			// becomes 6 columns; 1080×1920 gives exactly 3.
			if(this.columnCount < (double)defaultDisplay.getWidth() / this.thumbnailSize) {
				++this.columnCount;
			}
			// Widens thumbnails to fill the width with no remainder. In the 6-column case this is
			// 1920/6 = 320 px.
			this.thumbnailSize = defaultDisplay.getWidth() / this.columnCount;
			this.recyclerView.setHasFixedSize(true);
			switch(this.layoutType) {
				case 0: {
					this.layoutManager = new LinearLayoutManager((Context)this);
					break;
				}
				case 1: {
					this.layoutManager = new GridLayoutManager((Context)this, this.columnCount);
					break;
				}
				default: {
					this.layoutManager = new LinearLayoutManager((Context)this);
					break;
				}
			}
			this.recyclerView.setLayoutManager(this.layoutManager);
			this.adapter = new GalleryAdapter((Context)this, this.thumbnailSize, this);
			if(this.layoutType == 1) {
				// Grid spacing is added only in grid layout.
				this.recyclerView.addItemDecoration(new SpacingItemDecoration((Context)this, 4.0f));
			}
			this.recyclerView.setAdapter(this.adapter);
		}
		ContentAds.load(this, (LinearLayout)this.findViewById(com.calretra.songs.chifayarab.R.id.contentAdLayout));
	}

	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ContentAds.load(this, (LinearLayout)this.findViewById(com.calretra.songs.chifayarab.R.id.contentAdLayout));
	}

	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(this.wallpaperReceiver);
	}

	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		return super.onOptionsItemSelected(menuItem);
	}

	protected void onPause() {
		super.onPause();
	}

	public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
		if(n != 2) {
			super.onRequestPermissionsResult(n, array, array2);
		}
		else if(array2.length > 0 && array2[0] == 0) {
			this.setAsWallpaper(this.pendingPhotoIndex);
		}
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onStart() {
		super.onStart();
	}

	protected void onStop() {
		super.onStop();
	}

	protected void setContentView() {
		this.setContentView(com.calretra.songs.chifayarab.R.layout.photo_index_main);
	}

	public static final class GalleryAdapter extends RecyclerView.Adapter
	{
		Resources resources;
		String[] photoFiles;
		int photoFilesArrayId;
		private final LayoutInflater inflater;
		private ImageCache imageLoader;
		private ItemClickListener listener;
		private int thumbnailSize;
		
		public GalleryAdapter(final Context context, final int thumbnailSize, final ItemClickListener listener) {
			this.photoFilesArrayId = com.calretra.songs.chifayarab.R.array.Gallery203114_photo_index_files;
			this.imageLoader = null;
			this.inflater = LayoutInflater.from(context);
			this.imageLoader = ImageCache.getInstance(context);
			this.resources = context.getResources();
			this.photoFiles = this.resources.getStringArray(this.photoFilesArrayId);
			this.thumbnailSize = thumbnailSize;
			this.listener = listener;
		}

		public final int getItemCount() {
			return this.photoFiles.length;
		}

		public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int n) {
			final ThumbnailHolder thumbnailHolder = (ThumbnailHolder)viewHolder;
			if(thumbnailHolder != null) {
				if(thumbnailHolder.thumbnail != null) {
					final String str = "Gallery203114/gallery_976831_833090_203114/" + this.photoFiles[n];
					final ThumbnailLoadListener loadListener = new ThumbnailLoadListener(thumbnailHolder.thumbnail, str);
					// The tag holds the asset path while a load is outstanding. It is cleared once
					// a cached drawable has been set directly.
					thumbnailHolder.thumbnail.setTag((Object)str);
					final BitmapDrawable drawable = this.imageLoader.loadBitmap(str, loadListener);
					if(drawable != null) {
						thumbnailHolder.thumbnail.setImageDrawable(drawable);
						thumbnailHolder.thumbnail.setTag((Object)null);
					}
				}
			}
		}

		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
			return new ThumbnailHolder(LayoutInflater.from(viewGroup.getContext()).inflate(com.calretra.songs.chifayarab.R.layout.index_grid_entry, viewGroup, false), this.thumbnailSize, this.listener);
		}
		
		public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail;
			private ItemClickListener listener;

			public ThumbnailHolder(final View view, final int n, final ItemClickListener listener) {
				super(view);
				this.thumbnail = null;
				this.listener = listener;
				view.setOnClickListener((View.OnClickListener)this);
				// The context menu is registered only when at least one of its actions is enabled.
				if(Gallery203114.canSetWallpaper || Gallery203114.canShare) {
					view.setOnCreateContextMenuListener((View.OnCreateContextMenuListener)this);
				}
				this.thumbnail = (ImageView)view.findViewById(com.calretra.songs.chifayarab.R.id.thumbnail);
				if(this.thumbnail != null) {
					// Square thumbnails, thumbnailSize pixels on each side.
					this.thumbnail.setLayoutParams((ViewGroup.LayoutParams)new LinearLayout.LayoutParams(n, n));
				}
			}

			public final void onClick(final View view) {
				if(this.listener != null) {
					this.listener.onItemClick(this.getAdapterPosition());
				}
			}

			public final void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
				final int adapterPosition = this.getAdapterPosition();
				contextMenu.setHeaderTitle(com.calretra.songs.chifayarab.R.string.photo_context_menu_title);
				if(Gallery203114.canSetWallpaper) {
					contextMenu.add(1, adapterPosition, 0, com.calretra.songs.chifayarab.R.string.photo_context_menu_wallpaper);
				}
				if(Gallery203114.canShare) {
					contextMenu.add(3, adapterPosition, 0, com.calretra.songs.chifayarab.R.string.photo_context_menu_share);
				}
			}
		}
	}

	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		public final void onReceive(final Context context, final Intent intent) {
			// Only wallpaper changes this activity started produce a toast. Other
			// WALLPAPER_CHANGED broadcasts are ignored.
			if(Gallery203114.this.wallpaperPending) {
				Toast.makeText(context, com.calretra.songs.chifayarab.R.string.wallpaper_set_successfully, 1).show();
				Gallery203114.this.wallpaperPending = false;
			}
		}
	}
}
