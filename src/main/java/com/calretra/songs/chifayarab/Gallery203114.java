/*
 * Shows a grid of photo thumbnails read from the app's assets, and lets the user open a photo,
 * share it or set it as wallpaper. onCreate sizes square thumbnails from the display and hands
 * them to GalleryAdapter. Its ThumbnailHolder views report taps through onItemClick and build
 * context menus whose item ids are adapter positions. onContextItemSelected sends group 3 to a
 * share chooser, and sends group 1 through a storage permission check to setAsWallpaper;
 * pendingPhotoIndex carries the position across the asynchronous permission request.
 * setAsWallpaper either streams the asset to WallpaperManager or copies it to public Pictures
 * storage, registers it with MediaStore and offers an ATTACH_DATA chooser. WallpaperSetReceiver is
 * registered in onCreate and unregistered in onDestroy, and shows a success toast only while
 * wallpaperPending is set.
 */
package com.calretra.songs.chifayarab;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
	 * Static so that the static nested ThumbnailHolder can read it when deciding which context
	 * menu entries to add.
	 */
	private static boolean canShare;
	private static boolean canSetWallpaper;
	private static AndromoActivity.ParentNavigation navigationHelper;
	GalleryAdapter adapter;
	/**
	 * -1 means not yet known; onCreate fills it from DisplayModeHelper only in that case.
	 */
	int displayMode;
	/**
	 * Set to 2 before a wallpaper permission request; onRequestPermissionsResult only acts on code
	 * 2.
	 */
	int permissionRequestCode;
	protected RecyclerView.LayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private int columnCount;
	private int lastPosition;
	/**
	 * 1 selects a grid with item spacing; 0 and any other value select a vertical list.
	 */
	private int layoutType;
	/**
	 * Position of the photo waiting for the storage permission, read again in
	 * onRequestPermissionsResult.
	 */
	private int pendingPhotoIndex;
	private int thumbnailSize;
	/**
	 * True only between a direct WallpaperManager.setStream call and the WALLPAPER_CHANGED
	 * broadcast that follows it.
	 */
	private boolean wallpaperPending;
	/**
	 * Created once per instance, so onDestroy unregisters the same object that onCreate
	 * registered.
	 */
	private final BroadcastReceiver wallpaperReceiver;

	/**
	 * Runs once when the class loads, before any instance exists, so every holder and activity
	 * sees the same flags.
	 */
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

	private Uri copyPhotoToStorage(final int index, final boolean asWallpaper) {
		final String photoPath = this.getPhotoPath(index);
		File file = null;
		if(photoPath != "") {
			final Uri photoUri = Uri.parse(photoPath);
			if(photoUri != null) {
				String name = photoUri.getLastPathSegment();
				// The extension keeps its dot and takes only the last one, so "a.b.jpg" yields
				// ".jpg".
				String extension = name.substring(name.lastIndexOf("."));
				if(asWallpaper) {
					if(name == null || "".equals(name)) {
						name = "wallpaper";
						extension = ".jpg";
					}
					else {
						extension = name.substring(name.lastIndexOf("."));
						name = "wallpaper";
					}
				}
				else if(name == null || "".equals(name)) {
					name = "image";
					extension = ".jpg";
				}
				File publicDir;
				// getExternalStoragePublicDirectory needs API 8, so older releases build the same
				// Pictures path by hand.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					publicDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "harmonize songs");
				}
				else {
					publicDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "harmonize songs");
				}
				if(!publicDir.exists()) {
					// mkdirs also creates any missing parent directories.
					publicDir.mkdirs();
				}
				String path = publicDir.getAbsolutePath();
				if(path != null) {
					path = uniqueFilePath(path, name, extension);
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
						// openFd throws an IOException for assets stored compressed in the
						// package, and the catch below handles it.
						copyAssetToFile(this.getResources().getAssets().openFd(photoPath), file);
						// The scan request lets the MediaStore query in setAsWallpaper and other
						// gallery apps find the new copy.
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
	private static String uniqueFilePath(final String directory, final String name, final String extension) {
		// The counter is pre-incremented, so the first retry adds 1: with name "wallpaper" and
		// extension ".jpg" the tries are wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg, and so on.
		String fileName = name + extension;
		int counter = 0;
		File file;
		for(file = new File(directory, fileName); file.exists(); file = new File(directory, fileName)) {
			fileName = name + ++counter + extension;
		}
		return "file://" + directory + File.separator + fileName;
	}
	
	/**
	 * Streams the asset into the file in 8 KB chunks and closes both streams. Errors are printed
	 * and rethrown, so copyPhotoToStorage can delete a partial file.
	 */
	private static void copyAssetToFile(final AssetFileDescriptor assetFileDescriptor, final File file) throws IOException {
		InputStream is = null;
		OutputStream os = null;
		try {
			final byte[] buffer = new byte[8192];
			is = new BufferedInputStream(assetFileDescriptor.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(file));
			int count;
			while((count = is.read(buffer)) != -1) {
				os.write(buffer, 0, count);
			}
		}
		catch(IOException ex) {
			ex.printStackTrace();
			throw ex;
		}
		finally {
			try {
				if(is != null) {
					is.close();
				}
				if(os != null) {
					// Closing the buffered output stream flushes its last bytes, so the file is
					// complete only after this call.
					os.close();
				}
			}
			catch(IOException ex) {
				ex.printStackTrace();
				throw ex;
			}
		}
	}

	/**
	 * Maps a position to a path relative to the assets folder, or to "" when the photo_files entry
	 * is empty. The index must lie within that array. Positions come from the adapter, which
	 * counts photo_index_files, so the two arrays are indexed in step.
	 */
	private String getPhotoPath(final int index) {
		final String[] photoFiles = this.getResources().getStringArray(R.array.Gallery203114_photo_files);
		String path;
		if(photoFiles[index] != "") {
			path = "Gallery203114/gallery_976831_833090_203114/" + photoFiles[index];
		}
		else {
			path = "";
		}
		return path;
	}

	/**
	 * Chooses one of three routes: on old devices without a chooser it sets the wallpaper
	 * directly; otherwise it copies the photo to storage and offers a "set as" chooser; if no app
	 * can handle that chooser, it uses a fallback or sets the wallpaper directly.
	 */
	private void setAsWallpaper(final int pendingPhotoIndex) {
		if(Gallery203114.canSetWallpaper) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperChooser.isAvailable()) {
				// Old devices without a chooser: set the wallpaper directly from the asset.
				final String photoPath = this.getPhotoPath(pendingPhotoIndex);
				if(photoPath != "") {
					try {
						// The flag is raised before setStream so the WALLPAPER_CHANGED broadcast
						// that follows shows the success toast. It is cleared on failure so that a
						// later, unrelated change shows no toast.
						this.wallpaperPending = true;
						try(final InputStream stream = this.getResources().getAssets().open(photoPath)) {
							WallpaperManager.getInstance(this).setStream(stream);
						}
						this.getActivityTitleForAnalytics();
					}
					catch(IOException ex) {
						this.wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return;
			}
			if(Gallery203114.canSetWallpaper) {
				final String photoPath = this.getPhotoPath(pendingPhotoIndex);
				if(photoPath != "") {
					// canSetWallpaper is true here, so the copy is named "wallpaper" plus the
					// original extension.
					final Uri copyUri = this.copyPhotoToStorage(pendingPhotoIndex, Gallery203114.canSetWallpaper);
					final File file = new File(copyUri.getPath());
					final String absolutePath = file.getAbsolutePath();
					// Looks up the copy by its file path in the _data column to get its MediaStore
					// id. The scan broadcast runs asynchronously, so the row may not exist yet,
					// which is why the insert branch below exists.
					final Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ "_id" }, "_data=? ", new String[]{ absolutePath }, null);
					Uri imageUri = null;
					if(cursor != null && cursor.moveToFirst()) {
						// An _id of 42 gives a content URI ending in "/images/media/42".
						imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
					}
					else if(file.exists()) {
						final ContentValues contentValues = new ContentValues();
						contentValues.put("_data", absolutePath);
						// Registers the file directly when the scanner has not indexed it yet;
						// insert returns null on failure, and then no chooser is shown.
						imageUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
					}
					if(cursor != null) {
						cursor.close();
					}
					if(imageUri != null) {
						// ATTACH_DATA with an image type lets the user pick any app that accepts
						// the image, for example a wallpaper setter.
						final Intent intent = new Intent("android.intent.action.ATTACH_DATA");
						intent.setDataAndType(imageUri, "image/*");
						intent.putExtra("mimeType", "image/*");
						// Lets the chosen app open the content URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						final Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
						// NEW_TASK lets the chooser start in its own task.
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						this.getActivityTitleForAnalytics();
						try {
							this.startActivity(chooser);
						}
						catch(ActivityNotFoundException ex) {
							// Reached only when no activity can handle the chooser.
							if(WallpaperChooser.hasFallback()) {
								WallpaperChooser.showFallback(this);
							}
							else {
								try {
									if(photoPath != "") {
										this.wallpaperPending = true;
										try(final InputStream stream = this.getResources().getAssets().open(photoPath)) {
											WallpaperManager.getInstance(this).setStream(stream);
										}
										this.getActivityTitleForAnalytics();
									}
								}
								catch(IOException ex2) {
									this.wallpaperPending = false;
									Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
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
	public final void onItemClick(final int position) {
		try {
			// Loads the detail activity by name and passes the tapped position as
			// "index_position". CLEAR_TOP closes any activities above an existing instance in the
			// task; if the class cannot be found, the tap is ignored.
			final Intent intent = new Intent(this, Class.forName("com.calretra.songs.chifayarab.Gallery203114_Content"));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			ActivityLauncher.launch(this, intent);
		}
		catch(ClassNotFoundException ex) {}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Gallery203114_activity_title);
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
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ParentNavigation helper whether this screen's parent can be reached
		// under the "material" key.
		return Gallery203114.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The menu group id selects the action (1 wallpaper, 3 share, 2 nothing) and the item id is
	 * the adapter position, matching how ThumbnailHolder builds the menu.
	 */
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		boolean handled;
		// Item ids are adapter positions, so NO_POSITION (an unbound holder) is passed straight to
		// the superclass.
		if(itemId == RecyclerView.NO_POSITION) {
			handled = super.onContextItemSelected(menuItem);
		}
		else {
			switch(menuItem.getGroupId()) {
				default: {
					return super.onContextItemSelected(menuItem);
				}
				case 3: {
					Intent chooser = null;
					if(Gallery203114.canShare) {
						if(Gallery203114.canShare) {
							final Intent intent = new Intent("android.intent.action.SEND");
							intent.setType("image/jpeg");
							final String photoPath = this.getPhotoPath(itemId);
							if(photoPath != "") {
								// The stream points at a content provider authority in this
								// package with the asset path appended, so the receiving app reads
								// the photo through that provider.
								intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.calretra.songs.chifayarab.provider.FileAssetProvider/" + photoPath));
								chooser = Intent.createChooser(intent, this.getString(R.string.share_using));
							}
						}
					}
					if(chooser != null) {
						this.startActivity(chooser);
						break;
					}
					break;
				}
				case 2: {
					break;
				}
				case 1: {
					if(Gallery203114.canSetWallpaper) {
						// The dialog path below reads this field, while the direct request passes
						// the literal 2; both must match the check in onRequestPermissionsResult.
						this.permissionRequestCode = 2;
						this.pendingPhotoIndex = itemId;
						// Write access is needed because setAsWallpaper copies the photo into
						// shared external storage before offering the chooser.
						if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
							// Android returns true here after an earlier denial without "don't ask
							// again", so an explanation dialog is shown before the request.
							if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
								final String message = this.getString(R.string.file_save_permission_request);
								final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(final DialogInterface dialogInterface, final int which) {
										switch(which) {
											default: {
												return;
											}
											// Any other button dismisses the dialog without
											// asking for the permission.
											case DialogInterface.BUTTON_POSITIVE: {
												ActivityCompat.requestPermissions(Gallery203114.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Gallery203114.this.permissionRequestCode);
												return;
											}
										}
									}
								};
								new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
							}
							else {
								ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
							}
						}
						else {
							// The permission is already granted, so the wallpaper flow starts at
							// once.
							this.setAsWallpaper(this.pendingPhotoIndex);
						}
						break;
					}
					break;
				}
			}
			// Every group except the default one reports the item as handled, even when nothing
			// was started.
			handled = true;
		}
		return handled;
	}

	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		// Registered before the rest of setup and unregistered in onDestroy; the two calls must
		// stay paired.
		this.registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
		if(this.displayMode == -1) {
			this.displayMode = DisplayModeHelper.getDisplayMode(this);
		}
		this.setToolbarTitle(R.string.Gallery203114_activity_title);
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		if(this.recyclerView != null) {
			final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
			// Fit square thumbnails of about a third of the shorter screen side across the width.
			this.thumbnailSize = Math.min(defaultDisplay.getWidth() / 3, defaultDisplay.getHeight() / 3);
			// Example: on a 1080x1920 display the size is min(360, 640) = 360, giving 3 columns.
			// On a 1920x1080 display the size is 360, and 1920 / 360 = 5.33 truncates to 5
			// columns.
			this.columnCount = defaultDisplay.getWidth() / this.thumbnailSize;
			if(this.columnCount < (double)defaultDisplay.getWidth() / this.thumbnailSize) {
				++this.columnCount;
			}
			this.thumbnailSize = defaultDisplay.getWidth() / this.columnCount;
			// Fixed size is declared because adapter changes do not change the RecyclerView's own
			// size.
			this.recyclerView.setHasFixedSize(true);
			switch(this.layoutType) {
				case 0: {
					this.layoutManager = new LinearLayoutManager(this);
					break;
				}
				case 1: {
					this.layoutManager = new GridLayoutManager(this, this.columnCount);
					break;
				}
				default: {
					this.layoutManager = new LinearLayoutManager(this);
					break;
				}
			}
			this.recyclerView.setLayoutManager(this.layoutManager);
			this.adapter = new GalleryAdapter(this, this.thumbnailSize, this);
			if(this.layoutType == 1) {
				// Spacing is added only in grid mode, between thumbnails.
				this.recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0f));
			}
			this.recyclerView.setAdapter(this.adapter);
		}
		// onDelayedAdLoad repeats this call into the same layout.
		ContentAds.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	public boolean onCreateOptionsMenu(final Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		ContentAds.load(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}

	public void onDestroy() {
		super.onDestroy();
		// Unregistering a receiver that is not registered throws IllegalArgumentException, so this
		// call must stay paired with the registration in onCreate.
		this.unregisterReceiver(this.wallpaperReceiver);
	}

	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		return super.onOptionsItemSelected(menuItem);
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Only request code 2, the wallpaper request, is handled here; if the permission is denied,
	 * nothing happens.
	 */
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		if(requestCode != 2) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
		// onCreate looks up the recycler and contentAdLayout views inside this layout.
		this.setContentView(R.layout.photo_index_main);
	}

	/**
	 * Binds one square thumbnail per photo_index_files entry and loads the bitmaps through the
	 * shared ImageCache. The raw Adapter type is why holders are cast to ThumbnailHolder.
	 */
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
			this.photoFilesArrayId = R.array.Gallery203114_photo_index_files;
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

		/**
		 * The path is stored as the view's tag before loading and cleared when the cache returns a
		 * drawable at once, so a non-null tag marks a thumbnail still waiting for its bitmap.
		 */
		public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
			final ThumbnailHolder thumbnailHolder = (ThumbnailHolder)viewHolder;
			if(thumbnailHolder != null) {
				if(thumbnailHolder.thumbnail != null) {
					final String path = "Gallery203114/gallery_976831_833090_203114/" + this.photoFiles[position];
					final ThumbnailLoadListener loadListener = new ThumbnailLoadListener(thumbnailHolder.thumbnail, path);
					thumbnailHolder.thumbnail.setTag(path);
					// A null result leaves the view unchanged; the listener, built with this view
					// and path, is handed to the cache to receive the later result.
					final BitmapDrawable drawable = this.imageLoader.loadBitmap(path, loadListener);
					if(drawable != null) {
						thumbnailHolder.thumbnail.setImageDrawable(drawable);
						thumbnailHolder.thumbnail.setTag(null);
					}
				}
			}
		}

		public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
			// Inflated with the parent for layout parameters but not attached, because
			// RecyclerView attaches holders itself.
			return new ThumbnailHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false), this.thumbnailSize, this.listener);
		}
		
		/**
		 * Forwards taps to the ItemClickListener and builds the long-press menu for its position.
		 */
		public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail;
			private ItemClickListener listener;

			public ThumbnailHolder(final View view, final int size, final ItemClickListener listener) {
				super(view);
				this.thumbnail = null;
				this.listener = listener;
				view.setOnClickListener(this);
				// With no action available, no context menu listener is registered, so a long
				// press shows nothing.
				if(Gallery203114.canSetWallpaper || Gallery203114.canShare) {
					view.setOnCreateContextMenuListener(this);
				}
				this.thumbnail = (ImageView)view.findViewById(R.id.thumbnail);
				if(this.thumbnail != null) {
					// Forces every thumbnail into a square of the size computed in onCreate.
					this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
				}
			}

			public final void onClick(final View view) {
				if(this.listener != null) {
					// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the holder is
					// being rebound, and that value is passed on unchanged.
					this.listener.onItemClick(this.getAdapterPosition());
				}
			}

			public final void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
				final int adapterPosition = this.getAdapterPosition();
				contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
				if(Gallery203114.canSetWallpaper) {
					// Group 1 means wallpaper and group 3 means share; the item id carries the
					// position that onContextItemSelected reads back.
					contextMenu.add(1, adapterPosition, 0, R.string.photo_context_menu_wallpaper);
				}
				if(Gallery203114.canShare) {
					contextMenu.add(3, adapterPosition, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}

	/**
	 * A non-static inner class, so it can read and clear the activity's wallpaperPending.
	 * WALLPAPER_CHANGED arrives for any wallpaper change, but a toast appears only after a direct
	 * setStream from this activity.
	 */
	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		public final void onReceive(final Context context, final Intent intent) {
			if(Gallery203114.this.wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				Gallery203114.this.wallpaperPending = false;
			}
		}
	}
}
