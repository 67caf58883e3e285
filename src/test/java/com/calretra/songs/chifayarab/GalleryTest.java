/*
 * Launches the photo gallery under Robolectric with native graphics and checks its grid of
 * thumbnails, opening a photo, the long-press wallpaper and share entries, and the Up button. grid
 * waits on the looper until the visible cells have their thumbnails. pick builds a cell's context
 * menu and selects the items of one group, which is how the wallpaper and share tests drive the
 * screen. Two nested classes replace platform parts for setAsWallpaper: WallpaperService shadows
 * WallpaperManager to keep the bytes it is given, and MediaIndex answers media queries with row 7
 * once the queried file exists.
 */
package com.calretra.songs.chifayarab;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest
{
	private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
	/**
	 * Asset folder of the gallery's photos, read directly to compare with what the app writes and
	 * shares.
	 */
	private static final String DIR = "Gallery203114/gallery_976831_833090_203114/";

	private static RecyclerView grid(Activity activity) throws Exception {
		RecyclerView grid = activity.findViewById(R.id.recycler);
		// True once at least one cell is laid out and every laid-out cell's thumbnail has a
		// drawable, so the checks see finished cells.
		AppStart.runUntil(() -> {
			for(int i = 0; i < grid.getChildCount(); i++) {
				if(((ImageView)grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
					return false;
				}
			}
			return grid.getChildCount() > 0;
		});
		return grid;
	}

	/** Long-presses a photo and picks the menu entry of the group. */
	private static void pick(Gallery203114 activity, int position, int group) throws Exception {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// createContextMenu lets the cell's own listener fill the menu, as a real long-press
		// would.
		grid(activity).getChildAt(position).createContextMenu(menu);
		for(int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Every item of the group is selected, not just the first.
			if(item.getGroupId() == group) {
				activity.onContextItemSelected(item);
			}
		}
	}

	@Test
	public void gridShowsThumbnails() throws Exception {
		Gallery203114 activity = AppStart.launch(Gallery203114.class);
		RecyclerView grid = grid(activity);
		assertEquals("Photos", activity.getTitle().toString());
		String[] photos = activity.getResources().getStringArray(R.array.Gallery203114_photo_index_files);
		assertEquals(photos.length, grid.getChildCount());
		for(int i = 0; i < photos.length; i++) {
			ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
			// Each thumbnail must be square and hold a decoded bitmap.
			assertEquals(thumbnail.getWidth(), thumbnail.getHeight());
			assertNotNull(((BitmapDrawable)thumbnail.getDrawable()).getBitmap());
		}
		// The first cell's left decoration is expected to be 2 dp in pixels, within half a pixel;
		// at density 2 that is 4.
		assertEquals(2 * activity.getResources().getDisplayMetrics().density, grid.getLayoutManager().getLeftDecorationWidth(grid.getChildAt(0)), 0.5);
	}

	@Test
	public void tapOpensPhoto() throws Exception {
		Gallery203114 activity = AppStart.launch(Gallery203114.class);
		grid(activity).getChildAt(1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Gallery203114_Content.class.getName(), intent.getComponent().getClassName());
		// index_position carries the tapped cell's place, here 1 for the second cell.
		assertEquals(1, intent.getIntExtra("index_position", -1));
		ImageView photo = Robolectric.buildActivity(Gallery203114_Content.class, intent).setup().get().findViewById(R.id.photo);
		AppStart.runUntil(() -> photo.getDrawable() != null && photo.getWidth() > 0);
		// photo2, 80 x 120, fills the screen's height
		assertEquals(120, ((BitmapDrawable)photo.getDrawable()).getBitmap().getHeight());
		assertEquals(((View)photo.getParent()).getHeight(), photo.getHeight());
		// An 80 by 120 photo fitted to the parent's height is two thirds as wide, within one
		// pixel; at a height of 600 that is 400.
		assertEquals(photo.getHeight() * 2 / 3.0, photo.getWidth(), 1);
		// A cap by an ancestor that the view doesn't have leaves the size as it is.
		ImageView capped = new AspectRatioImageView(photo.getContext(), Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, "width|height")
				.addAttribute(R.attr.ratioParent, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
		capped.setImageDrawable(photo.getDrawable());
		((ViewGroup)photo.getParent()).addView(capped);
		AppStart.runUntil(() -> capped.getWidth() > 0);
		// Its height matches the photo's even though it asks for both width and height to follow
		// half the width of @id/recycler.
		assertEquals(photo.getHeight(), capped.getHeight());
	}

	@Test
	@Config(shadows = WallpaperService.class)
	public void setAsWallpaper() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// MediaIndex answers under the authority media, which yields the content URI expected in
		// the attach intent.
		Robolectric.setupContentProvider(MediaIndex.class, "media");
		Gallery203114 activity = AppStart.launch(Gallery203114.class);
		// With rationale on, the menu entry first shows an explanation; its positive button then
		// asks for the permission with request code 2.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		pick(activity, 1, 1);
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.runServices();
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

		shadowOf(app).grantPermissions(WRITE);
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "harmonize songs");
		byte[] photo = read(app.getAssets().open(DIR + "photo2.png"));
		for(String name : new String[] { "wallpaper.png", "wallpaper1.png" }) {
			// Each granted result writes the photo again; the test expects wallpaper.png and then
			// wallpaper1.png beside it, each time starting an activity whose EXTRA_INTENT is an
			// ATTACH_DATA intent.
			activity.onRequestPermissionsResult(2, new String[] { WRITE }, new int[] { 0 });
			assertArrayEquals(photo, read(new java.io.FileInputStream(new File(dir, name))));
			Intent attach = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
			assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
			// Row 7 comes from MediaIndex, which gives it only once the written file exists.
			assertEquals("content://media/external/images/media/7", attach.getDataString());
		}

		// no app takes ATTACH_DATA nor has a picker: set directly
		shadowOf(app).checkActivities(true);
		pick(activity, 1, 1);
		AppStart.runServices();
		assertArrayEquals(photo, WallpaperService.wallpaper);
		// setStream already sent one change broadcast; after this second one the test still
		// expects a single toast.
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		AppStart.runServices();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());

		// with a picker
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), new ResolveInfo());
		pick(activity, 1, 1);
		assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void shareGivesAsset() throws Exception {
		Gallery203114 activity = AppStart.launch(Gallery203114.class);
		// Third cell, group 3 of its menu.
		pick(activity, 2, 3);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The stream URI must open through the content resolver and give exactly the asset's
		// bytes.
		InputStream shared = activity.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertArrayEquals(read(activity.getAssets().open(DIR + "photo3.png")), read(shared));
	}

	@Test
	public void upOpensParent() throws Exception {
		Gallery203114 activity = AppStart.launch(Gallery203114.class);
		// The home item must be handled, start Audio535853 and finish the gallery.
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		assertEquals("com.calretra.songs.chifayarab.Audio535853", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/** The system's wallpaper service: it takes the photo and then tells the apps. */
	@Implements(WallpaperManager.class)
	public static class WallpaperService
	{
		/**
		 * Static, so the test can read what the shadow instance was given.
		 */
		static byte[] wallpaper;

		@Implementation
		protected void setStream(InputStream data) throws Exception {
			wallpaper = read(data);
			// Sends the change broadcast only after the stream has been read in full.
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		}
	}

	/** The media store as of Android 11: a file written under Pictures has its row at once. */
	public static class MediaIndex extends ContentProvider
	{
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(columns);
			// args[0] is taken as a file path; the one row holds just 7, so the query is expected
			// to ask for a single column.
			if(new File(args[0]).exists()) {
				rows.addRow(new Object[] { 7 });
			}
			return rows;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		// Closes the stream once it is read to the end.
		try(InputStream stream = in) {
			return stream.readAllBytes();
		}
	}
}
