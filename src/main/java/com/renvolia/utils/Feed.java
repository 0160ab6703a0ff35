/*
 * Periodically downloads an XML resource over HTTP on a daemon thread and hands it, as an
 * InputSource, to parseData, which subclasses override. startFeed starts run, which loops fetch,
 * parse and sleep; an interval of zero or less makes it a one-shot fetch. With ignoreUnmodified
 * set, a Last-Modified header check skips unchanged content. The first response also sets the
 * static httpServerOffset shared by all instances, and load offers a single synchronous fetch on
 * the caller's thread.
 */
package com.renvolia.utils;

import android.util.Log;

import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.xml.sax.InputSource;

public class Feed extends Observable implements Runnable { 
	
	private static final String TAG = Feed.class.getSimpleName();
	
	private static final int MAX_LOAD_ERRORS = 3;
	
	protected String url = null;
	
	private Thread updateThread;
	public boolean feedRunning = false;
	
	private DocumentBuilderFactory factory = null;
	protected DocumentBuilder builder = null;
	
	private String xmlEncoding = null; 
	
	private int updateInterval = 60000;
	
	private boolean dataLoaded = false;
	
	private boolean ignoreUnmodified = false; //rather than get the whole feed, check to see if the feed has been modified
											  //if not, used the previously loaded data.
	private String lastModified = null;
	
	private int maxLoadErrors = MAX_LOAD_ERRORS;
	private int errorCount = 0;
	
	// time offset of HTTP server
	public static int httpServerOffset = -1;
	
	public static boolean headRequestEnabled = true;
	
	/**
	 * Namespace-aware so subclasses can match elements by namespace; if the builder cannot be
	 * configured, builder stays null.
	 */
	public Feed() {
		
		factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		
		try {
			
			builder = factory.newDocumentBuilder();
			
		} catch(ParserConfigurationException e) {}
	}
	
	public void run() {
		
		feedRunning = true;
		
		while(feedRunning && Thread.currentThread() == updateThread) {
			
			if(url != null) {		
				
				try {
                    
					String modified = null;
					
					if(ignoreUnmodified) {
						
						//check this feed has been modified since last time we looked
						modified = Utils.getResponseHeader(url, "Last-Modified");
					}
					
					// A null modified value, from ignoreUnmodified being off or a missing header,
					// or a first run forces a full download; only an identical Last-Modified skips
					// it.
					if(modified == null || lastModified == null || !lastModified.equals(modified)) {
						
						HttpResponse response = Utils.getHttpResponse(url);
						
						if(response != null) {
						
							InputSource is = new InputSource(Utils.getHttpInputStream(response));
							
							if(xmlEncoding != null) {
								
								is.setEncoding(xmlEncoding);
							}
							
							// -1 means not yet measured. The offset is local time minus server
							// time in ms, so a device clock 2 s ahead gives 2000; an unparsable
							// Date leaves -1 so the next response tries again, while a missing
							// header stores 0.
							if(Feed.httpServerOffset == -1) {
								
								GregorianCalendar time = new GregorianCalendar();
								
								// parse date using HTTP response header
								Header dateHeader = response.getFirstHeader("Date");
								
								if(dateHeader != null) {
								
									String httpResponseDate = dateHeader.getValue();
									
									long currentTime = new Date().getTime();
									
								    try {
								    	time.setTime(DateUtils.parseDate(httpResponseDate));
								    	long httpResponseTime = time.getTimeInMillis();
								    	Feed.httpServerOffset = (int) (currentTime - httpResponseTime);
								    } catch (DateParseException e) {
									
								    	Log.e(TAG, "Can't parse time (" + httpResponseDate + ") - defaulting to current time"); 
								    }
								
								} else {
									
									Log.e(TAG, "Can't get HTTP response date - defaulting to current time");
									
									Feed.httpServerOffset = 0;
								}
							}
							
							// Set before parseData runs, so hasDataLoaded is true even if parsing
							// then throws.
							dataLoaded = true;
							
							parseData(is);
							
							lastModified = modified; //only once loaded, so a failed load is fetched again
							
							System.gc();
						}
					}
					
				} catch (Exception e) {
					
					Log.e(TAG, "Exception: " + e.getMessage());
					e.printStackTrace();
					
					Log.e(TAG, "maxLoadErrors: " + maxLoadErrors);
					
					// incrementErrorCount returns the count before adding one, so with the default
					// of 3 the failure is reported on the fourth consecutive error, and only for
					// one-shot feeds; repeating feeds keep retrying every 5 s.
					if(incrementErrorCount() >= maxLoadErrors && updateInterval <= 0) {
						
						Utils.handleAcraException(e);
						
						Log.e(TAG, "Failed to open feed...");
						
						feedRunning = false;
						clearErrorCount();
						
						setChanged();
						notifyObservers(new Exception("Failed to open feed"));
						
					} else {
						
						Log.e(TAG, "Trying again...");
					}
					
					try {
						
						Thread.sleep(5000);
						
					} catch (InterruptedException e1) {}
					
					// Skips the interval sleep and the error reset below, so consecutive failures
					// accumulate.
					continue;
				}
				
			} else {
				
				Log.e(TAG, "URL == null");
			}
			
			// An interrupt from setUrl or stopFeed cuts this sleep short, so a new URL is fetched
			// at once.
			if(updateInterval > 0) {
				
				try {
					
					Thread.sleep(updateInterval);
					
				} catch (InterruptedException e) {}
				
			} else {
				
				feedRunning = false; //this isn't a repeating feed, we're now finished
			}
			
			// Any pass that reaches here, including an unmodified or null-URL pass, resets the
			// consecutive error count.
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
	 * Fetches and parses once on the calling thread, without the modified check, server offset or
	 * retry counting; failures are logged and passed to handleAcraException straight away.
	 */
	public void load() {
		
		if(url != null) {		
			
			try {
				
				HttpResponse response = Utils.getHttpResponse(url);
				
				if(response != null) {
					
					InputStream inputStream = Utils.getHttpInputStream(response);
					
					if(inputStream != null) {
					
						InputSource is = new InputSource(inputStream);
						
						if(xmlEncoding != null) {
							
							is.setEncoding(xmlEncoding);
						}
						
						dataLoaded = true;
						
						parseData(is);
						
						System.gc();
					}
				}
				
			} catch (Exception e) {
				
				Log.e(TAG, "Exception: + " + e.getMessage());
				
				Utils.handleAcraException(e);
			}
			
		} else {
			
			Log.e(TAG, "URL == null");
		}		
	}
	
	public void setUrl(String newUrl) {
		
		url = newUrl;
		
		if(updateThread != null)
			updateThread.interrupt();
	}
	
	public boolean hasDataLoaded() {
		
		return dataLoaded;
	}
	
	public void parseData(InputSource source) {} //needs to be overridden
	
    /**
     * Takes seconds; 60 means 60000 ms, and zero or less turns run into a single fetch.
     */
    public void setUpdateInterval(int interval) {
		
		updateInterval = interval*1000;
	}
    
    public void setMaxLoadErrors(int maxLoadErrors) {
    	
    	this.maxLoadErrors = maxLoadErrors;
    }
    
    public void setXMLEncoding(String encoding) {
    	
    	xmlEncoding = encoding;
    }
    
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
