package com.calretra.songs.chifayarab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's decoded images from its assets, kept in memory up to an eighth of the heap. Assets
 * not yet held are decoded on a background thread.
 */
public final class ImageCache
{
	private static ImageCache instance;
	private final Context context;
	private static final Executor executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final LruCache<String, BitmapDrawable> cache = new LruCache<String, BitmapDrawable>((int)(Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(final String key, final BitmapDrawable value) {
			return value.getBitmap().getByteCount();
		}
	};

	private ImageCache(final Context context) {
		this.context = context;
	}

	/** The one cache of the application that the context belongs to. */
	static synchronized ImageCache getInstance(final Context context) {
		if(instance == null || instance.context != context.getApplicationContext()) {
			instance = new ImageCache(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * The asset's drawable when it is held, else null: the asset is then decoded off the UI thread
	 * and handed to the listener on it.
	 */
	BitmapDrawable loadBitmap(final String assetPath, final ThumbnailLoadListener listener) {
		final BitmapDrawable cached = this.cache.get(assetPath);
		if(cached != null) {
			return cached;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try(InputStream in = context.getAssets().open(assetPath)) {
					bitmap = BitmapFactory.decodeStream(in);
				}
				catch(IOException ex) {
					ex.printStackTrace();
					return;
				}
				if(bitmap == null) {
					return;
				}
				final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
				cache.put(assetPath, drawable);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						listener.onLoaded(drawable);
					}
				});
			}
		});
		return null;
	}
}
