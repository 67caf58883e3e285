package com.calretra.songs.chifayarab;

import android.content.Context;

/**
 * The display mode a screen lays itself out for.
 */
public final class DisplayModeHelper
{
	/** The configuration's orientation (Configuration.ORIENTATION_PORTRAIT or _LANDSCAPE). */
	static int getDisplayMode(final Context context) {
		return context.getResources().getConfiguration().orientation;
	}
}
