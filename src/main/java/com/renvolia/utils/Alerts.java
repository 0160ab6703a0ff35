package com.renvolia.utils;

import android.graphics.Bitmap;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/*
 * Reads alerts from an RSS feed: rss/channel/item elements with
 * title, link, description, pubDate and image/url children.
 */

public class Alerts extends Observable implements Observer {

	// Tags
	private static final String TAG = Alerts.class.getSimpleName();
	static final String ITEM = "item";
	
	static final String TITLE = "title";
	static final String LINK = "link";
	static final String DESCRIPTION = "description";
	static final String PUB_DATE = "pubDate";
	
	// Image Attribute
	static final String IMAGE_URL = "url";
	
	// URL
	private URL url = null;
	
	// Alerts array
	private List<Alert> alerts = null;
	/**
	 * Counts alerts whose image attempt has finished; update compares it with alerts.size().
	 */
	private int imagesLoaded = 0;
	
	// Load from url
	// Synchronized with update, so no image can be counted before the whole list is read.
	public synchronized boolean load(String configURL) {
		
		// set URL up
		// get url from string
		try {
			// A malformed URL or a failed connection throws RuntimeException; load returns false
			// only when the XML fails to parse.
			this.url = new URL(configURL);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
		
		// try and get a connection
		InputStream rssStream;
		// Opened on the calling thread, so load blocks that thread for the connection and the
		// whole parse.
		try { rssStream = this.url.openConnection().getInputStream(); }
		catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// create a list of alerts, none of whose images has been tried yet
		this.alerts = new ArrayList<Alert>();
		this.imagesLoaded = 0;
		
		// create a hashtables in order to build alerts
		final Hashtable<String, String> alertInfoTable = new Hashtable<String, String>(); 
		// Shared scratch tables filled by the child listeners and cleared at each item end, so
		// every item starts empty.
		final Hashtable<String, String> imageInfo = new Hashtable<String, String>();
		
		// This class is the ROOT XML element
		RootElement root = new RootElement("rss");
		// Only item elements under rss/channel are collected.
		Element item = root.getChild("channel").getChild(ITEM);
		
		// -- We use local utility classes / interfaces below --
		
		// add a listener in order to add an alert once the end item element is reached
		item.setEndElementListener(new EndElementListener() {
			public void end() {
				// create a new alert from the alert info hashtable
				Alert newAlert = new Alert();
				// Alert copies both tables, so clearing them below does not change the alert.
				newAlert.setAttributes(alertInfoTable);
				// observe when images are ready to display, before setImageInfo starts the load
				newAlert.addObserver(Alerts.this);
				newAlert.setImageInfo(imageInfo);
				Alerts.this.alerts.add(newAlert);
				alertInfoTable.clear();
				imageInfo.clear();
			}
		});
		
		// End text elements
		item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// get alert title and add to hashtable
				alertInfoTable.put(TITLE, body);
			}
		});
		item.getChild(LINK).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// get alert link and add to hashtable
				alertInfoTable.put(LINK, body);
			}
		});
		item.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// get alert description and add to hashtable
				alertInfoTable.put(DESCRIPTION, body);
			}
		});
		item.getChild(PUB_DATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// parse date and put into hash, if date is available
				if (body!=null) {
					try {
						// Stored as a locale-formatted string; a date that does not parse is kept
						// verbatim instead.
						Date alertDate = DateFormatManager.alertTimeFormat.parse(body);
						alertInfoTable.put(PUB_DATE, alertDate.toLocaleString());
					}
					catch (ParseException e) {
						alertInfoTable.put(PUB_DATE, body);
					}
				}
				else {
					alertInfoTable.put(PUB_DATE, "No date");
				}
				
			}
		});
		
		// Read in the image info, and populate the hash table
		item.getChild("image").getChild(IMAGE_URL).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// get alert image details and add to hashtable
				imageInfo.put(IMAGE_URL, body);
			}
		});
		
		// Now we can parse the XML
		try {
			Xml.parse(rssStream, Xml.Encoding.UTF_8, root.getContentHandler());
			// if there are no alerts, then notify
			if (this.alerts.size()==0) { 
				this.setChanged();
				this.notifyObservers(this);
			}
			// all went well
			return true;
		} 
		catch (Exception e) { 
			// something went wrong
			// just notify, there are no alerts
			this.setChanged();
			this.notifyObservers(this);
			// Observers are still notified, and alerts read before the error stay in the list.
			return false;
		}
	}
	
	public void clean() {
		// Go through alerts and clean them
		if (this.alerts!=null) {
			for (int idx=0; idx<this.alerts.size(); idx++) {
				this.alerts.get(idx).clean();
			}	
		}
	}
	
	// Get an attribute from an alert, passing in the alert index and filter type
	public String getOption(int alertIdx, String optionName) {
		return this.alerts.get(alertIdx).getAttribute(optionName);
	}
	
	// Get a bitmap from an alert, passing in the alert index
	public Bitmap getBitmap(int alertIdx) {
		return this.alerts.get(alertIdx).getBitmap();
	}
	
	// Get total alerts
	public int getTotalAlerts() {
		// Throws NullPointerException before load has run; valid alert indexes are 0 to this value
		// minus one.
		return this.alerts.size();
	}
	
	// Called when an alert has finished loading its image
	public synchronized void update(Observable observable, Object data) {
		// increment the imagesLoaded variable
		this.imagesLoaded++;
		// if all alert images are loaded, then notify observers
		if (this.imagesLoaded == this.alerts.size()) {
			// A single notification, when the count of finished images reaches the number of
			// alerts.
			this.setChanged();
			this.notifyObservers(this);
		}
	}
}
