/*
 * Fetches a URL over HTTP and passes the response body to parseData, which in this class only
 * logs. startFeed runs the fetch loop in run() on a daemon thread, repeating every updateInterval,
 * and stopFeed ends it. load() does one fetch on the caller's thread. When a cache file is set,
 * the body is first saved to a private app file and parsed from there, and loadCacheFile can later
 * parse that file without the network. Observers are notified only when a one-shot feed gives up
 * after repeated errors.
 */
package com.renvolia.utils.feed;

import android.content.Context;
import android.util.Log;

import com.renvolia.utils.Utils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.NoSuchElementException;
import java.util.Observable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class Feed extends Observable implements Runnable {
	
	private static final String				TAG									= Feed.class.getSimpleName();
	
	private static final int				MAX_LOAD_ERRORS						= 3;
	
	/**
	 * Local clock minus the server's Date header, in milliseconds, shared by every feed; -1 means
	 * not yet measured.
	 */
	public static int						httpServerOffset					= -1;
	
	public static boolean					headRequestEnabled					= true;
	
	private Thread							updateThread;
	protected String						url									= null;
	public boolean							feedRunning							= false;
	private DocumentBuilderFactory			factory								= null;
	protected DocumentBuilder				builder								= null;
	@SuppressWarnings("unused")
	private String							xmlEncoding							= null;
	/**
	 * Milliseconds between passes; zero or less makes run() stop after one successful pass.
	 */
	private int								updateInterval						= 60000;	// 60 seconds
	private boolean							dataLoaded							= false;
	/**
	 * When true, each pass first reads the Last-Modified header and skips the fetch if it matches
	 * the last loaded value.
	 */
	private boolean							ignoreUnmodified					= false;
	private String							lastModified						= null;
	private int								maxLoadErrors						= MAX_LOAD_ERRORS;
	/**
	 * Counts failed passes in a row; it is reset after each pass that does not throw.
	 */
	private int								errorCount							= 0;
	private Context							appContext							= null;
	private String							cacheFile							= null;
	
	public Feed() {
		super();
		
		factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
		}
	}
	
	public void run() {
		feedRunning = true;
		// Checking the thread identity lets stopFeed end this loop, because stopFeed clears
		// updateThread.
		while (feedRunning && Thread.currentThread() == updateThread) {
			if (url != null) {
				try {
					String lmod = null;
					if (ignoreUnmodified) {
						lmod = Utils.getResponseHeader(url, "Last-Modified");
					}
					
					// Fetches when there is no header value, on the first pass, or when
					// Last-Modified changed. Without ignoreUnmodified, lmod stays null and every
					// pass fetches. lastModified is kept only once a pass has loaded, so a failed
					// pass is fetched again.
					if ((lmod == null) || (lastModified == null) || !lastModified.equals(lmod)) {
						
						Log.d(TAG, "Requesting and parsing a new feed [" + url + "]");
						
						HttpResponse response = Utils.getHttpResponse(url);
						if (response != null) {
							
							InputStream is = Utils.getHttpInputStream(response);
							
							// Work out the offset between the local clock and the server clock once
							if (httpServerOffset == -1) {
								GregorianCalendar time = new GregorianCalendar();
								Header dateHeader = response.getFirstHeader("Date");
								if (dateHeader != null) {
									String httpResponseDate = dateHeader.getValue();
									long currentTime = new Date().getTime();
									try {
										time.setTime(DateUtils.parseDate(httpResponseDate));
										long httpResponseTime = time.getTimeInMillis();
										// For example, local 10:00:05 against a server Date of
										// 10:00:00 gives 5000.
										httpServerOffset = (int) (currentTime - httpResponseTime);
									} catch (DateParseException e) {
										// The offset stays -1, so the next fetch tries to measure
										// it again.
										Log.e(TAG,
												"Can't parse time (" + httpResponseDate
														+ ") - defaulting to current time");
									}
								} else {
									Log.e(TAG,
											"Can't get HTTP response date - defaulting to current time");
									// Zero marks the offset as measured, so later fetches do not
									// look for the header again.
									httpServerOffset = 0;
								}
							}
							
							try {
								Log.d(TAG, "Parse the data");
								// The whole body is written to the file, replacing any earlier
								// copy, and the parse then reads that file, so the cache holds
								// what was parsed.
								if (cacheFile != null) {
									Log.d(TAG, "cacheFile: " + cacheFile);
									BufferedInputStream in = new BufferedInputStream(is);
									FileOutputStream fos = appContext.openFileOutput(cacheFile,
											Context.MODE_PRIVATE);
									int count;
									byte data[] = new byte[4096];
									while ((count = in.read(data)) > 0) {
										fos.write(data, 0, count);
									}
									fos.close();
									in.close();
									FileInputStream fis = appContext.openFileInput(cacheFile);
									parseData(fis);
									fis.close();
								} else {
									Log.d(TAG, "cacheFile: <null>");
									parseData(is);
								}
							} catch (NoSuchElementException e) {
								// A NoSuchElementException during the read or parse leads to
								// parseData being called with null.
								parseData(null);
							}
							lastModified = lmod;
							dataLoaded = true;
							System.gc();
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception: " + e.getMessage());
					e.printStackTrace();
					Log.e(TAG, "maxLoadErrors: " + maxLoadErrors);
					// incrementErrorCount returns the count before adding one, and a feed with an
					// update interval never gives up. With maxLoadErrors 3 and no interval,
					// failures return 0, 1 and 2 and are retried; the fourth returns 3 and stops
					// the feed.
					if (!((incrementErrorCount() < maxLoadErrors) || (updateInterval > 0))) {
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
						// After the pause, continue skips clearErrorCount, so failures in a row
						// add up.
						Thread.sleep(5000);
					} catch (InterruptedException ex) {
					}
					continue;
				}
			} else {
				Log.e(TAG, "URL == null");
			}
			// Quit if we don't have an update interval specified
			if (updateInterval > 0) {
				try {
					Thread.sleep(updateInterval);
				} catch (InterruptedException ex) {
				}
			} else {
				feedRunning = false;
			}
			clearErrorCount();
		}
	}
	
	/**
	 * Starts a thread only when none is running; stopFeed clears the field, so the feed can be
	 * started again.
	 */
	public synchronized void startFeed() {
		if (updateThread == null) {
			updateThread = new Thread(this);
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}
	
	public synchronized void stopFeed() {
		if (updateThread != null) {
			feedRunning = false;
			Thread t = updateThread;
			updateThread = null;
			// The interrupt wakes the thread from its sleep so it rechecks the loop condition.
			t.interrupt();
		}
	}
	
	/**
	 * Makes one fetch without the Last-Modified check or the clock offset; errors are logged and
	 * reported, not retried.
	 */
	public void load() {
		if (url != null) {
			try {
				HttpResponse response = Utils.getHttpResponse(url);
				if (response != null) {
					try {
						if (cacheFile != null) {
							BufferedInputStream in = new BufferedInputStream(Utils.getHttpInputStream(response));
							FileOutputStream fos = appContext.openFileOutput(cacheFile,
									Context.MODE_PRIVATE);
							int count;
							byte data[] = new byte[4096];
							while ((count = in.read(data)) > 0) {
								fos.write(data, 0, count);
							}
							fos.close();
							in.close();
							FileInputStream fis = appContext.openFileInput(cacheFile);
							parseData(fis);
							fis.close();
						} else {
							parseData(Utils.getHttpInputStream(response));
						}
					} catch (NoSuchElementException e) {
						parseData(null);
					}
					dataLoaded = true;
				}
			} catch (Exception e) {
				Log.e(TAG, "Exception: + " + e.getMessage());
				Utils.handleAcraException(e);
			}
		} else {
			Log.e(TAG, "URL == null");
		}
	}
	
	/**
	 * Returns false when no cache is set or the file does not exist yet.
	 */
	public boolean loadCacheFile() {
		FileInputStream fis;
		if ((appContext != null) && (cacheFile != null)) {
			try {
				fis = appContext.openFileInput(cacheFile);
				parseData(fis);
				return true;
			} catch (FileNotFoundException e) {
			}
		}
		return false;
	}
	
	public void setUrl(String url) {
		this.url = url;
		if (updateThread != null) {
			// Cuts the current sleep short so the new URL is fetched on the next pass.
			updateThread.interrupt();
		}
	}
	
	public boolean hasDataLoaded() {
		return dataLoaded;
	}
	
	public void parseData(InputStream is) {
		Log.e(TAG, "parseData()");
	}
	
	public void setUpdateInterval(int interval) {
		// Takes seconds and stores milliseconds, so 60 becomes 60000.
		updateInterval = interval * 1000;
	}
	
	public void setMaxLoadErrors(int maxLoadErrors) {
		this.maxLoadErrors = maxLoadErrors;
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
	
	/**
	 * Both values are needed by run(), load() and loadCacheFile, which open the file through
	 * appContext.
	 */
	public void useCacheFile(Context appContext, String cacheFile) {
		this.appContext = appContext;
		this.cacheFile = cacheFile;
	}
	
}
