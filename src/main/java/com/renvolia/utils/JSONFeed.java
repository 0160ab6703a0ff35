/*
 * Polls an HTTP endpoint that returns a JSON array on a daemon thread started by startFeed, and
 * passes each parsed array to parseData for subclasses. Each pass may first send a HEAD request to
 * compare Last-Modified, then issues a GET with configurable timeouts and optional Basic
 * authentication. It then sleeps for the interval, or stops if that is zero or less. Consecutive
 * failures are counted and, past the limit, reported to observers as an Exception. The static
 * setHTTPServerOffset measures the server clock difference apart from the polling loop.
 */
package com.renvolia.utils;

import android.util.Base64;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;

public class JSONFeed extends Observable implements Runnable { 
	
	private static final String TAG = JSONFeed.class.getSimpleName();
	
	private static final int MAX_LOAD_ERRORS = 4;
	
	/**
	 * Timeouts in milliseconds, passed unchanged to the HTTP client; their setters take
	 * milliseconds too, unlike setUpdateInterval which takes seconds.
	 */
	private static final int READ_TIMEOUT = 10000;
	private static final int CONNECTION_TIMEOUT = 30000;
	
	private String url = null;
	
	private Thread updateThread;
	public boolean feedRunning = false;
	
	private JSONArray jsonArray;
	
	private int updateInterval = 60000;
	
	private boolean dataLoaded = false;
	
	private boolean ignoreUnmodified = false; //rather than get the whole feed, check to see if the feed has been modified
											  //if not, used the previously loaded data.
	private String lastModified = null;
	
	private int maxLoadErrors = MAX_LOAD_ERRORS;
	private int errorCount = 0;
	
	private int connectionTimeout = CONNECTION_TIMEOUT;
	private int readTimeout = READ_TIMEOUT;
	
	private String username = null;
	private String password = null;
	
	// server offset in millis
	public static int httpServerOffset = 0;
	
	/**
	 * Both values must be non-null for the Authorization header to be sent, on the HEAD check and
	 * the GET alike.
	 */
	public void setHTTPAuthorization(String username, String password) {
		
		this.username = username;
		this.password = password;
	}
	
	public void run() {
		
		Log.d(TAG, "run()");
		
		feedRunning = true;
		
		while(feedRunning && Thread.currentThread() == updateThread) {
			
			if(url != null) {		
                
                String modified = null;
				
				try {
					
					if(ignoreUnmodified) {
						
						//check this feed has been modified since last time we looked
						
						Log.d(TAG, "Checking if the feed has been modified [" + url + "]");
						
						// The HEAD request disables caches and sends no-cache headers so
						// Last-Modified comes from the server rather than a stored copy; it does
						// not apply connectionTimeout or readTimeout.
						HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
						connection.setRequestMethod("HEAD");
						connection.setDefaultUseCaches(false);
						connection.setUseCaches(false);
						connection.setRequestProperty("Cache-Control", "no-cache");
						connection.setRequestProperty("Pragma", "no-cache");
						
						if(username != null && password != null) {
							
							// Basic scheme: user:pass encoded as Base64 without line breaks, so
							// user a and password b give YTpi.
							String userpass = username+":"+password;
							String basicAuth = "Basic "+Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
							connection.setRequestProperty("Authorization", basicAuth);
						}
						
						connection.connect();
						
						modified = connection.getHeaderField("Last-Modified");
						
						connection.disconnect();
						
						Log.d(TAG, "Modified [" + modified + "], Last Modified [" + lastModified + "]");
					}
					
					if(modified == null || lastModified == null || !lastModified.equals(modified)) {
						
						Log.d(TAG, "Requesting and parsing a new feed [" + url + "]");
						
						DefaultHttpClient client = new DefaultHttpClient();

						HttpParams httpParameters = client.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters, connectionTimeout);
						HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);

						HttpGet request = new HttpGet();
						request.setURI(new URI(url));
						
						if(username != null && password != null) {
							
							String userpass = username+":"+password;
							String basicAuth = "Basic "+Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
							request.addHeader("Authorization", basicAuth);
						}
						
						// BasicResponseHandler throws for status codes of 300 and above, sending
						// the pass to the error branch. A null body leaves jsonArray at its
						// previous value, which parseData then receives again.
						String responseBody = client.execute(request, new BasicResponseHandler());
						
						if(responseBody != null)
							jsonArray = new JSONArray(responseBody);
						
						dataLoaded = true;
						
						parseData(jsonArray);
						
						lastModified = modified; //only once loaded, so a failed load is fetched again
						
						System.gc();
						
					} else {
						
						Log.d(TAG, "Feed un-modified");
					}
					
				} catch (Exception e) {
					
					Log.e(TAG, "Exception [" + e.getMessage() + "]");
					e.printStackTrace();
					
					Log.e(TAG, "maxLoadErrors: " + maxLoadErrors);
					
					// No one-shot condition here: with the default of 4, the fifth consecutive
					// failure stops the loop and notifies observers, whatever the interval.
					if(incrementErrorCount() >= maxLoadErrors) {
						
						Log.e(TAG, "Failed to open feed...");
						
						feedRunning = false;
						
						setChanged();
						notifyObservers(new Exception("Failed to open feed"));
						
					} else {
						
						Log.e(TAG, "Trying again...");
					}
					
					try {
						
						Thread.sleep(5000);
						
					} catch (InterruptedException e1) {}
					
					// Goes straight to the next pass after 5 s; the loop condition then ends it if
					// feedRunning was just cleared.
					continue;
				}
				
			} else {
				
				Log.e(TAG, "URL == null");
			}
			
			if(updateInterval > 0) {
				
				try {
					
					Thread.sleep(updateInterval);
					
				} catch (InterruptedException e) {}
				
			} else {
				
				feedRunning = false; //this isn't a repeating feed, we're now finished
			}
			
			// A pass that reaches here, including an unmodified or null-URL one, resets the
			// failure count.
			clearErrorCount();
		}
	}
	
	public synchronized void startFeed() {
		
		if(updateThread == null) {
			  updateThread = new Thread(this);
			  updateThread.setDaemon(true);
			  updateThread.start();
		}
	}
	
	public synchronized void stopFeed() {
		
		if(updateThread != null) {
			  feedRunning = false;
			  Thread moribund = updateThread;
			  updateThread = null;
			  moribund.interrupt();
		}
	}
	
	/**
	 * Interrupting the thread cuts its sleep short so the new URL is used on the next pass at
	 * once.
	 */
	public void setUrl(String newUrl) {
		
		url = newUrl;
		
		if(updateThread != null)
			updateThread.interrupt();
	}
	
	public boolean hasDataLoaded() {
		
		return dataLoaded;
	}
	
	public void parseData(JSONArray jsonArray) {} //needs to be overridden
	
    /**
     * Seconds to ms: 30 gives 30000; zero or less makes run stop after one pass.
     */
    public void setUpdateInterval(int interval) {
		
		updateInterval = interval*1000;
	}
    
    public void setMaxLoadErrors(int maxLoadErrors) {
    	
    	this.maxLoadErrors = maxLoadErrors;
    }
    
    public void setConnectTimeout(int timeout) {
    	
    	connectionTimeout = timeout;
    }
    
	public void setReadTimeout(int timeout) {
    	
    	readTimeout = timeout;
    }
    
    /**
     * Sends a HEAD request to feedUrl and stores local minus server time in ms, so a server clock
     * 5 s behind gives 5000. If the request fails or the Date header is absent or unparsable, the
     * previous offset, 0 initially, is kept; the log shows the value in whole seconds.
     */
    public static void setHTTPServerOffset(String feedUrl) {
    	
    	try {
		    GregorianCalendar time = new GregorianCalendar();
	
		    HttpURLConnection connection = (HttpURLConnection)(new URL(feedUrl)).openConnection();
		    connection.setRequestMethod("HEAD");
		    connection.connect();
		    
		    String httpResponseDate = connection.getHeaderField("Date");
	        
	        long currentTime = new Date().getTime();
		    
		    if(httpResponseDate != null) {
		
			    try {
			    	
			    	time.setTime(DateUtils.parseDate(httpResponseDate));
			    	
			    	long httpResponseTime = time.getTimeInMillis();
			    	
			    	Log.e(TAG, "Parsed HTTP response time");
			    	
			        JSONFeed.httpServerOffset = (int) (currentTime - httpResponseTime);
			        
			    } catch (DateParseException e) {
			    	
					Log.e(TAG, "Can't parse time (" + httpResponseDate + ") - defaulting to current time"); 
			    }
			
			} else {
				
				Log.e(TAG, "Can't get HTTP response date - defaulting to current time");
			}
    	
    	} catch (Exception e) {

    		Log.e(TAG, "Can't connect to playout feed URL [" + feedUrl + "]");
    	}
    	
    	Log.e(TAG, "httpServerOffset == " + (JSONFeed.httpServerOffset/1000) + "secs");
    }
    
    /**
     * Returns the value before incrementing, so the first failure yields 0.
     */
    private synchronized int incrementErrorCount() {
    	
    	return errorCount++;
    }
    
    private synchronized void clearErrorCount() {
    	
    	errorCount = 0;
    }
    
    public void setIgnoreUnmodified(boolean ignoreUnmodified) {
    	
    	this.ignoreUnmodified = ignoreUnmodified;
    }
}
