/*
 * A slide holds an image URL, its decoded bitmap, a link URL and a trigger time in milliseconds.
 * Setting the image URL starts a background download, so getBitmap returns null until that
 * finishes.
 */
package com.renvolia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class RadioVISSlide {
	
    private static final String TAG = RadioVISSlide.class.getSimpleName();

    private Bitmap bitmap = null;
    private String bitmapURL = null;
    private String linkURL = null;
	/**
	 * Left at 0 when no time is set, so such a slide counts as already due and sorts below any
	 * slide with a later time.
	 */
	public long triggerTime = 0;
	private boolean current = false;

	public RadioVISSlide() {

	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public String getBitmapURL()
	{
		return bitmapURL;
	}
	
	public String getLinkURL()
	{
		return linkURL;
	}

	public long getTriggerTime() {
		return triggerTime;
	}
	
	/**
	 * The download starts at once. The bitmap field stays null until the thread finishes, and
	 * stays null if the URL is malformed or the download fails.
	 */
	public void setBitmap (String url)
	{
		bitmapURL = url;
		loadImage(url, null);
	}

	public void setLinkURL (String url)
	{
		linkURL = url;
	}
	
	public void setTriggerTime(long t) {
		triggerTime = t;
	}
		
	public void setCurrent(boolean current){
		this.current = current;
	}

	private void loadImage(final String bitmapURL, final ImageView view){
		// Download the bitmap in the background; it is shown in the view only if
		// this slide is current once the download completes.
		Thread imageThread = new Thread(new Runnable(){
			@Override
			public void run(){
				try{
					URL aURL = new URL(bitmapURL);
					URLConnection conn = aURL.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is, 8192);

					// decodeStream returns null for data it cannot decode, which leaves the slide
					// without an image.
					bitmap = BitmapFactory.decodeStream(bis);

					if (bitmap != null && view != null)
					{
						if (current)
						{
							ViewManager.setImageInImageView(view, bitmap);
						}
					}

					bis.close();
					is.close();
				}
				catch(MalformedURLException e){}
				catch(IOException e){}
			}
		});

		imageThread.start();
	}
	
	public void clean() {
		
		if (bitmap != null)
			bitmap.recycle();
	}
}
