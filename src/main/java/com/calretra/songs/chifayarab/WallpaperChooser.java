package com.calretra.songs.chifayarab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * The apps that can set a photo as wallpaper: the "Set as" (ATTACH_DATA) chooser, and the
 * system's wallpaper picker as the fallback when no app takes the photo.
 */
public final class WallpaperChooser
{
	/** True when some app takes an image through ATTACH_DATA. */
	static boolean isAvailable() {
		return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
	}

	/** True when the system has a wallpaper picker. */
	static boolean hasFallback() {
		return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
	}

	static void showFallback(final Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}

	// The callers hold no context, so this asks the running application's package manager.
	private static boolean resolves(final Intent intent) {
		try {
			final Context app = (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return app.getPackageManager().resolveActivity(intent, 0) != null;
		}
		catch(Exception ex) {
			return false;
		}
	}
}
