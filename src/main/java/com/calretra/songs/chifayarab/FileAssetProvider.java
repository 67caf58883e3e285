/*
 * Serves the app's packaged assets to other apps through content URIs. openAssetFile maps the URI
 * path, without its leading slash, to an asset name, and getType guesses the MIME type from the
 * file extension. Queries return nothing, and every write operation is refused.
 */
package com.calretra.songs.chifayarab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Hands the app's assets to other apps: content://AUTHORITY/ASSET_PATH opens that asset, read
 * only. This is how a shared photo reaches the receiving app.
 */
public class FileAssetProvider extends ContentProvider
{
	@Override
	public boolean onCreate() {
		// Nothing needs setting up; each asset is opened when it is asked for.
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
		try {
			// For example, the path "/photos/a.jpg" opens the asset "photos/a.jpg". openFd only
			// works on assets stored uncompressed in the package.
			return this.getContext().getAssets().openFd(uri.getPath().substring(1));
		}
		catch(IOException ex) {
			// The IOException is rewrapped because this method may only throw
			// FileNotFoundException.
			throw new FileNotFoundException(uri + ": " + ex.getMessage());
		}
	}

	@Override
	public String getType(final Uri uri) {
		// Returns null when the extension has no known type.
		return URLConnection.guessContentTypeFromName(uri.getPath());
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
