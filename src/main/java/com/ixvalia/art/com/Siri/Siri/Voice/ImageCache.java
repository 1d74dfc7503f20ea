/*
 * Keeps decoded asset images in one LruCache per process, limited by bytes, and decodes misses on
 * the AsyncTask thread pool. load answers from memory when it can. Otherwise it returns null at
 * once, and the caller gets the drawable through ThumbnailLoader.onLoaded on the main thread after
 * it has been cached.
 */
package com.ixvalia.art.com.Siri.Siri.Voice;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * App-wide cache of images decoded from assets. A miss is decoded in the background and handed to
 * the caller's ThumbnailLoader on the main thread.
 */
public final class ImageCache 
{
	private static ImageCache instance;

	private final AssetManager assets;
	private final Resources resources;
	/**
	 * The limit is an eighth of the heap in bytes, the same unit sizeOf reports. With a 256 MB
	 * heap the cache holds up to 32 MB of bitmaps before it evicts the least recently used.
	 */
	private final LruCache<String, BitmapDrawable> drawables = new LruCache<String, BitmapDrawable>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) 
	{
		@Override
		protected int sizeOf(String key, BitmapDrawable value) 
		{
			return value.getBitmap().getByteCount();
		}
	};

	private ImageCache(Context context) 
	{
		assets = context.getAssets();
		resources = context.getResources();
	}

	public static synchronized ImageCache get(Context context) 
	{
		if (instance == null) 
		{
			// Holding the application context keeps the singleton from pinning whichever activity
			// first asked for it.
			instance = new ImageCache(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Returns the cached drawable, or null after starting a load that ends in loader.
	 */
	public BitmapDrawable load(final String assetPath, final ThumbnailLoader loader) 
	{
		BitmapDrawable drawable = drawables.get(assetPath);
		if (drawable != null) 
		{
			return drawable;
		}
		new AsyncTask<Void, Void, BitmapDrawable>() 
		{
			@Override
			protected BitmapDrawable doInBackground(Void... params) 
			{
				try (InputStream in = assets.open(assetPath)) 
				{
					Bitmap bitmap = BitmapFactory.decodeStream(in);
					// A stream the decoder cannot read gives a null bitmap and so a null result,
					// the same as a missing asset.
					return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
				} 
				catch (IOException e) 
				{
					return null;
				}
			}

			@Override
			protected void onPostExecute(BitmapDrawable result) 
			{
				// Only a decoded image is cached and reported; on failure the loader is never
				// called.
				if (result != null) 
				{
					drawables.put(assetPath, result);
					loader.onLoaded(result);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return null;
	}
}
