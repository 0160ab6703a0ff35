package com.renvolia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Observable;

/**
 * An alert's attributes, image info and a bitmap loaded in the background; observers are notified
 * once the load attempt ends, whether it succeeded or not.
 */
public class Alert extends Observable {

	// Tag
	private static final String TAG = Alert.class.getSimpleName();
	
	// Store the attributes of the alert, title, link etc. and values within a String hashtable
	private Hashtable<String, String> attributes = null;
	// Store image info, again within a hashtable
	private Hashtable<String, String> imageInfo = null;
	private Bitmap bitmap = null;
	
	public void setAttributes(Hashtable<String, String> attributes) {
		
		// Copies the table, so the caller may clear or reuse its own afterwards, which Alerts does
		// straight after each item.
		this.attributes = new Hashtable<String, String>(attributes);
	}
	
	public void setImageInfo(Hashtable<String, String> info) {
		
		// copy info into local hashtable
		this.imageInfo = new Hashtable<String, String>(info);
		
		// Read from the caller's table before it is cleared; with no url key the load fails at
		// once (a malformed URL), so the alert still reports as finished.
		String bitmapUrl = info.get("url");
		
		// try and load image 
		this.loadImage(bitmapUrl);
	}
	
	// Get an attribute
	public String getAttribute(String name) {
		// Throws NullPointerException if setAttributes was never called.
		return this.attributes.get(name);
	}
	// Get image info of attribute
	public String getImageInfo(String name) {
		return this.imageInfo.get(name);
	}
	
	// Get bitmap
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
	        	}
	        	catch (MalformedURLException e) { ;; }
	        	catch (IOException e) { ;; }
	        	
	        	// Outside the try, so a failed download still reports as finished; the bitmap then
	        	// stays null.
	        	setChanged();
	            notifyObservers(this);
	        }
		}).start();
	}
	
	public void clean() {
		// remove bitmap
		if (this.bitmap!=null) {
			this.bitmap.recycle();
		}
	}
}
