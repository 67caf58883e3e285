/*
 * Shows one photo of the gallery from the app's assets. onCreate picks the file at extra
 * index_position, tags the ImageView with that asset path and asks ImageCache for it. A drawable
 * already held is set at once; otherwise ThumbnailLoadListener sets it after decoding, if the
 * view's tag still holds that path.
 */
package com.calretra.songs.chifayarab;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * One photo of the gallery, the one at extra index_position, sized to the photo's aspect ratio.
 */
public class Gallery203114_Content extends AndromoActivity
{
	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.setToolbarTitle(R.string.Gallery203114_activity_title);
		// Without the extra the index is 0, the first file; the index must lie within the array.
		final String path = "Gallery203114/gallery_976831_833090_203114/" + this.getResources().getStringArray(R.array.Gallery203114_photo_files)[this.getIntent().getIntExtra("index_position", 0)];
		final ImageView photo = (ImageView)this.findViewById(R.id.photo);
		photo.setTag(path);
		final BitmapDrawable drawable = ImageCache.getInstance(this).loadBitmap(path, new ThumbnailLoadListener(photo, path));
		// Null means the decode was queued; if decoding fails, nothing is ever set.
		if(drawable != null) {
			photo.setImageDrawable(drawable);
		}
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.photo_content);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Gallery203114_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[] { Gallery203114.class.getName() };
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
}
