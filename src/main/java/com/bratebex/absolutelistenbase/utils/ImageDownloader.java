package com.bratebex.absolutelistenbase.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads images into views in the background. The view is tagged with the url it asked for last,
 * so a recycled list row only ever shows the image of its latest url.
 */
public class ImageDownloader {
	private static final String TAG = ImageDownloader.class.getSimpleName();
	private static final int CACHE_SIZE = 20;

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_SIZE);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void download(final String url, final ImageView imageView) {
		imageView.setTag(url);
		Bitmap cached = cache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Cleared so a recycled view does not show the previous image while loading
		imageView.setImageBitmap(null);
		new Thread() {
			public void run() {
				Bitmap bitmap = null;
				try {
					URLConnection conn = new URL(url).openConnection();
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is, 8192);
					bitmap = BitmapFactory.decodeStream(bis);
					bis.close();
				} catch (IOException e) {
					Log.e(TAG, "download(" + url + "): " + e.getMessage());
				}
				if (bitmap != null) {
					cache.put(url, bitmap);
					final Bitmap loaded = bitmap;
					handler.post(new Runnable() {
						public void run() {
							// Only if the view still wants this url
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(loaded);
							}
						}
					});
				}
			}
		}.start();
	}
}
