/*
 * Holds a podcast's attribute and image-info maps and loads its image in the background.
 * setImageInfo copies the map and, if it has a "url", starts a thread that downloads and decodes
 * the bitmap. That thread then notifies observers with this Podcast, whether or not loading
 * worked. getAttribute and getImageInfo throw NullPointerException until their setters have run.
 */
package com.renvolia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Observable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Podcast extends Observable {

	// DEBUG
	private static final String TAG = Podcast.class.getSimpleName();
	/**
	 * Milliseconds: 3 s to connect and 5 s of socket inactivity before the request fails.
	 */
	private static final int CONNECTION_TIMEOUT = 3 * 1000;
	private static final int SOCKET_TIMEOUT = 5 * 1000;

	private Hashtable<String, String> attributes = null;
	private Hashtable<String, String> imageInfo = null;
	private Bitmap bitmap = null;

	public void setAttributes(final Hashtable<String, String> data) {

		attributes = new Hashtable<String, String>(data);

	}

	public void setImageInfo(final Hashtable<String, String> data) {

		imageInfo = new Hashtable<String, String>(data);

		final String bitmapUrl = data.get("url");
		if (bitmapUrl != null) {
			loadImage(bitmapUrl);
		}

	}

	public String getAttribute(final String name) {

		return attributes.get(name);

	}

	public String getImageInfo(final String name) {

		return imageInfo.get(name);

	}

	public Bitmap getBitmap() {

		return bitmap;

	}

	/**
	 * Each call starts its own thread, and that thread writes the bitmap field.
	 */
	private void loadImage(final String bitmapURL) {

		new Thread(new Runnable() {

			// Load the bitmap in a new thread

			public void run() {
				try {
					URL url = new URL(bitmapURL);
					HttpGet httpRequest = new HttpGet(url.toURI());
					HttpParams httpParameters = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
					DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
					HttpResponse response = httpclient.execute(httpRequest);
					HttpEntity entity = response.getEntity();
					// The whole response body is buffered in memory before decoding.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					InputStream instream = bufHttpEntity.getContent();

					// decodeStream returns null for data it cannot decode; bitmap then stays null
					// and the failure is logged.
					bitmap = BitmapFactory.decodeStream(instream);
					if (bitmap == null) {
						Log.e(TAG, "Image failed to decode (" + bitmapURL + ")");
					}
					instream.close();
					httpclient.getConnectionManager().shutdown();

				} catch (Exception e) {
					Log.e(TAG, "Exception [" + e + "]");
				}
				// Runs on the worker thread after success or any exception, so observers must
				// check getBitmap for null.
				setChanged();
				notifyObservers(Podcast.this);
			}

		}).start();

	}

	public void clean() {

		if (bitmap != null) {

			// Frees the pixel memory, but the field still refers to the recycled bitmap, which
			// getBitmap goes on returning.
			bitmap.recycle();

		}

	}

}
