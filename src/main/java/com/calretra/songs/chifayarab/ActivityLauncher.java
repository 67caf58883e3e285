/*
 * Starts a given intent from a given activity through one stateless static helper.
 */
package com.calretra.songs.chifayarab;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
public final class ActivityLauncher
{
	static void launch(final Activity activity, final Intent intent) {
		activity.startActivity(intent);
	}
}
