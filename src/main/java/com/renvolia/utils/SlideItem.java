/*
 * Keeps a link URL and an image URL for one slide and fetches the image over HTTP. loadImage
 * starts a background thread only while no bitmap is held. Because bitmap is set only when a
 * download ends, a second call before then starts another download. On success the thread stores
 * the bitmap and notifies observers with this item, on the download thread. On any exception it
 * sets imageLoadError and notifies no one.
 */
package com.renvolia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.Observable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class SlideItem extends Observable
{
    private static final String TAG = SlideItem.class.getSimpleName();
    /**
     * In milliseconds: 3000 to connect and 5000 between data packets. A timeout surfaces as an
     * exception and so sets imageLoadError.
     */
    private static final int CONNECTION_TIMEOUT = 3000;
    private static final int SOCKET_TIMEOUT = 5000;

	public String linkUrl;
	public String imageUrl;
	
	public boolean imageLoadError = false;
	
	private Bitmap bitmap = null;	
	
	public String getImageUrl() 
	{
		return imageUrl;
	}
	
	public void setImageUrl(String url) 
	{
		this.imageUrl = url;
	}

	public void loadImage() 
	{
		if (this.bitmap == null)
			loadImage(this.imageUrl);
	}

	public String getLinkUrl() 
	{
		return linkUrl;
	}
	
	public void setLinkUrl(String url) 
	{
		this.linkUrl = url;
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}

	public boolean hasImageLoadError()
	{
		return imageLoadError;
	}
	
	private void loadImage(final String bitmapURL) 
	{
        Thread imageThread = new Thread(new Runnable() 
        {
            @Override
            public void run() 
            {
        		try {
        			URL aURL = new URL(bitmapURL);
                    HttpGet httpRequest = new HttpGet(aURL.toURI());
                               
                    HttpParams httpParameters = new BasicHttpParams();
                    
                    // Set connection timeout
                    HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
                    // Set socket timeout
                    HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);

                    DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
       
                    HttpResponse response = httpclient.execute(httpRequest);
                    HttpEntity entity = response.getEntity();
                    // Buffers the whole response body in memory, so the decoder reads a complete
                    // copy rather than the live connection.
                    BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                    InputStream instream = bufHttpEntity.getContent();
  
                    // A body that is not a decodable image yields null without an exception.
                    // Observers are then still notified, with getBitmap returning null and
                    // imageLoadError false.
                    bitmap = BitmapFactory.decodeStream(instream);
                        
                  } catch (Exception e) {
                	  imageLoadError = true;
                      return;
                  }

				setChanged();
				notifyObservers(this);
            }
        });

        imageThread.start();
    }
	
	public void clean() 
	{
	}
}
