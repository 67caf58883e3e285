package com.calretra.songs.chifayarab;

import android.content.res.Resources;

/**
 * What this device can do, read from the system without an app context.
 */
public final class DeviceCapabilities
{
	/**
	 * True when the device is built without a wallpaper service (the framework's
	 * config_enableWallpaperService is false), so no wallpaper can be set.
	 */
	static boolean isWallpaperUnsupported() {
		final Resources system = Resources.getSystem();
		final int id = system.getIdentifier("config_enableWallpaperService", "bool", "android");
		return id != 0 && !system.getBoolean(id);
	}
}
