package com.renvolia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;

/**
 * An advert whose bitmap is fetched on its own thread as soon as an image URL is set.
 */
public class AdvertItem extends Observable {

	// Tag
	private static final String TAG = AdvertItem.class.getSimpleName();
	
	private Bitmap bitmap = null;
	public String title;
	public String imageUrl;
	public String linkUrl;
	
	public String getTitle() {
		return this.title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getImageUrl() {
		return this.imageUrl;
	}
	public void setImageUrl(String url) {
		this.imageUrl = url;
		// Each call starts a new download thread; setting the URL twice loads twice, and the
		// thread that finishes last decides the bitmap.
		this.loadImage(url);
	}
	public String getLinkUrl() {
		return this.linkUrl;
	}
	public void setLinkUrl(String url) {
		this.linkUrl = url;
	}
	
	public Bitmap getBitmap() {
		return this.bitmap;
	}
	
	private void loadImage(final String bitmapURL) {
		// start a thread to load the image
		new Thread(new Runnable() {
	        public void run() {
	        	try {
	        		// connection is automatically disconnect by JVM when app terminates
	        		URL url = new URL(bitmapURL);
	        		URLConnection conn = url.openConnection();
	        		conn.connect();
	        		// get an stream from the connection
	        		InputStream is = conn.getInputStream();
	        		// make it a little bit more efficient
	        		BufferedInputStream bis = new BufferedInputStream(is, 8192);
	        		// decode stream into a bitmap
	                bitmap = BitmapFactory.decodeStream(bis);
	                // close the stream
	                bis.close();
	                is.close();
	                // only notify once the image has been loaded
	                setChanged();
	                // Observers hear only on success; a malformed URL or an IOException notifies
	                // nobody and leaves the bitmap unchanged.
	                notifyObservers(this);
	        	}
	        	catch (MalformedURLException e) { ;; }
	        	catch (IOException e) { ;; }
	        }
		}).start();
	}
	
	public void clean() {
		// remove bitmap
		if (this.bitmap!=null) {
			// Recycling frees the pixel memory; call this only once nothing will draw the bitmap
			// again.
			this.bitmap.recycle();
		}
	}
}
