package com.calretra.songs.chifayarab;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Sets an image that ImageCache decoded on its view, unless the view has since been bound to
 * another path (its tag holds the path it waits for).
 */
public class ThumbnailLoadListener
{
	private final ImageView view;
	private final String path;

	public ThumbnailLoadListener(final ImageView view, final String path) {
		this.view = view;
		this.path = path;
	}

	void onLoaded(final BitmapDrawable drawable) {
		if(this.path.equals(this.view.getTag())) {
			this.view.setImageDrawable(drawable);
			this.view.setTag(null);
		}
	}
}
