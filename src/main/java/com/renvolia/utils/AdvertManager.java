package com.renvolia.utils;

import android.util.Log;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads ad configuration from an adcall XML document on a background thread and notifies observers
 * once per load, whether or not parsing succeeded.
 */
public class AdvertManager extends Observable {

	// Tag
	private static final String TAG = AdvertManager.class.getSimpleName();
	
	// Type for advertising (none, web, admob, soma)
	public static final int NO_AD =		0; 
	public static final int ADMOB_TYPE =1;
	public static final int WEB_TYPE =	2;
	public static final int SOMA_TYPE =	3;
	/**
	 * One of the *_TYPE constants; stays NO_AD until a source element is read.
	 */
	public int type =				NO_AD;
	
	// Advert source (web, admob, soma)
	private static final String SOURCE_ITEM_TAG =		"source";
	
	// Web ad URL, only present for WEB_AD type
	private static final String WEB_URL_ITEM_TAG =		"url";
	/**
	 * The parser reads the url element whatever the source, so this can be set for any type.
	 */
	public String webAdUrl =							null;
	// ID for AdMob ad
	private	static final String ADMOB_ID_ITEM_TAG =	"admobid";
	public String adMobID =								null;
	// Publisher ID for Soma ad
	private	static final String SOMA_PUB_ITEM_TAG =		"somapublisherid";
	public String somaPubID =							null;
	// Ad space ID for Soma ad
	private	static final String SOMA_ADSPACE_ITEM_TAG =		"somaadspaceid";
	public String somaAdSpaceID =							null;
	
	private static final String PRE_ROLL_TAG = 							"preroll"; 			// is there a preroll
	public boolean preRoll=														false;				// default is no pre roll 
	private static final String PRE_ROLL_ID_TAG = 						"prerollid"; 		// pre roll ad id
	public String preRollID =													null;
	private static final String PRE_ROLL_DURATION_TAG = 			"prerollduration";	// how long until pre roll ad times out and play program
	/**
	 * Milliseconds; the feed gives seconds, which load multiplies by 1000.
	 */
	public int preRollDuration = 											10000;			// default ad timeout in milliseconds
	
	// Google Analytics
	private static final String GOOGLE_ANALYTICS_TAG =							"GA";
	public String googleAnalyticsId=											null;
	// Flurry Analytics
	private static final String FLURRY_ANALYTICS_TAG =							"FA";
	public String flurryAnalyticsId=											null;
	
	// Advert item
	private static final String ADVERT_ITEM_TAG = 	"adcall";
	
	// Connection timeout after 5 seconds
	private static final int CONNECTION_TIMEOUT = 5000;
	// Socket timeout after 10 seconds
	private static final int SOCKET_TIMEOUT = 10000; 	
	
	/**
	 * Each call starts a new thread and overwrites fields as they are read; values from an earlier
	 * load remain unless the new document repeats that element.
	 */
	public void load(String adURL) {
		
		Log.d(TAG, "load ("+adURL+")");
		
		// get url object, exit if cant create
		final URL url;
		// A malformed URL returns without notifying observers, unlike a failed download or parse.
		try { url = new URL(adURL); }
		catch(MalformedURLException e) { return; }
		
		// create run object
		Runnable r = new Runnable() {
			public void run() {
				// get document builder
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// get request go url
					HttpGet httpRequest = new HttpGet(url.toURI());
					
					// set timeouts
					HttpParams httpParameters = new BasicHttpParams();
					// Connect within 5 s and wait at most 10 s between reads, so a stalled server
					// ends in the catch instead of holding the thread.
					HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
					
					// send request using timeout http client
					DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			        HttpResponse response = httpclient.execute(httpRequest);
			        
			        // get http entity from response
			        HttpEntity entity = response.getEntity();
			        
			        // get a buffered entity from http entity, in order to preserve the instream through out the call.
			        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
            	
			        // get instream from buffer entity
			        InputStream instream = bufHttpEntity.getContent();

			        // get document builder
					DocumentBuilder builder = factory.newDocumentBuilder();
            
					// get dom
					Document dom = builder.parse(instream);
					
					// get root element and pull the adcall node list
					Element root = dom.getDocumentElement();
					// Direct children of the root only; whitespace text nodes are named "#text"
					// and match no branch below.
					NodeList properties = root.getChildNodes();
	
					/*
					<adcall>
						<source>Admob</source>
						<admobid>YOUR_ADMOB_ID</admobid>
						<url></url>
						<GA></GA>	
						<FA></FA>
					</adcall>
					<adcall>
						<source>Web</source>
						<url>http://ads.example</url>
						<GA></GA>	
						<FA></FA>
					</adcall>
					<adcall>
						<source>Soma</source>
						<somapublisherid>YOUR_SOMA_PUBLISHER_ID</somapublisherid>
						<somaadspaceid>YOUR_SOMA_ADSPACE_ID</somaadspaceid>
						<url></url>
						<GA></GA>	
						<FA></FA>
					</adcall>
					*/
					
					// go through list and populate ad manager
					for (int idx = 0; idx < properties.getLength(); idx++) {
					
						// An empty element such as <url></url> has no first child: it is skipped
						// and its field keeps its value, so the elements after it are still read.
						Node property = properties.item(idx);
						if (property.getFirstChild() == null) continue;
						String name = property.getNodeName();
						
						// check the attributes name
						if (name.equalsIgnoreCase(SOURCE_ITEM_TAG)) {
							// set advert type
							String source = property.getFirstChild().getNodeValue();
							// Any source other than web or admob, including unknown values,
							// selects SOMA_TYPE.
							if (source.equalsIgnoreCase("web")) { Log.d(TAG, "Web ad"); type = WEB_TYPE; }
							else if (source.equalsIgnoreCase("admob")) { Log.d(TAG, "AdMob ad"); type = ADMOB_TYPE; }
							else { Log.d(TAG, "SOMA ad"); type = SOMA_TYPE; }
						}
						else if (name.equalsIgnoreCase(ADMOB_ID_ITEM_TAG)) {
							// add AdMob id
							Log.d(TAG, property.getFirstChild().getNodeValue());
							adMobID = property.getFirstChild().getNodeValue();
						}
						else if (name.equalsIgnoreCase(WEB_URL_ITEM_TAG)) {
							// add web ad url
							Log.d(TAG, property.getFirstChild().getNodeValue());
							webAdUrl = property.getFirstChild().getNodeValue();
						}
						else if (name.equalsIgnoreCase(SOMA_PUB_ITEM_TAG)) {
							// add Soma publisher id
							Log.d(TAG, property.getFirstChild().getNodeValue());
							somaPubID = property.getFirstChild().getNodeValue();
						}
						else if (name.equalsIgnoreCase(SOMA_ADSPACE_ITEM_TAG)) {
							// add Soma ad space id
							Log.d(TAG, property.getFirstChild().getNodeValue());
							somaAdSpaceID = property.getFirstChild().getNodeValue();
						}
						else if (name.equalsIgnoreCase(PRE_ROLL_ID_TAG)) {
							// add pre roll id
							Log.d(TAG, property.getFirstChild().getNodeValue());
							preRollID = property.getFirstChild().getNodeValue();
						}
						else if (name.equalsIgnoreCase(PRE_ROLL_TAG)) {
							// check whether pre roll is enabled
							Log.d(TAG, property.getFirstChild().getNodeValue());
							String preRollString = property.getFirstChild().getNodeValue();
							// Only "yes" or "true" (any case) enable pre-roll; any other value
							// leaves preRoll as it was, because nothing in load sets it back to
							// false.
							if (preRollString.equalsIgnoreCase("yes")||preRollString.equalsIgnoreCase("true")) {
								// pre roll has been set
								preRoll = true;
							}
						}
						else if (name.equalsIgnoreCase(PRE_ROLL_DURATION_TAG)) {
							// add pre roll duration, given in seconds
							Log.d(TAG, property.getFirstChild().getNodeValue());
							String durationString = property.getFirstChild().getNodeValue();
							// A non-integer value throws NumberFormatException and stops parsing
							// here. Example: "15" gives 15000 ms; values above 2147483 overflow
							// the millisecond int.
							int duration = new Integer(durationString).intValue();
							// convert to millis
							preRollDuration = duration * 1000;
						}
						else if (name.equalsIgnoreCase(GOOGLE_ANALYTICS_TAG)) {
							// add Google Analytics id
							Log.d(TAG, property.getFirstChild().getNodeValue());
							googleAnalyticsId = property.getFirstChild().getNodeValue();
						}
						else if (name.equalsIgnoreCase(FLURRY_ANALYTICS_TAG)) {
							// add Flurry Analytics id
							Log.d(TAG, property.getFirstChild().getNodeValue());
							flurryAnalyticsId = property.getFirstChild().getNodeValue();
						}
					}
				}
				catch (Exception e) { ;; }
				
				// change and notify observers so they can receive the advert
				setChanged();
				// Reached after success or after any exception, with null as the argument, so
				// observers must check getType and the ids themselves.
				notifyObservers(null);
			}
		};
		
		// launch
		new Thread(r).start();
	}
	
	
	// Ad type accessor
	public int getType() { return this.type; }
	// Ad URL accessor
	public String getUrl() { return this.webAdUrl; }
	public String getAdMobID() {return this.adMobID; }
	// Pre roll ID accessor
	public String getPreRollID() { return this.preRollID; }
	/**
	 * Both Soma ids stay null unless the document supplied the matching element.
	 */
	public String getSomaPubID() {return this.somaPubID; }
	public String getSomaAdSpaceID() {return this.somaAdSpaceID; }
	// Pre roll accessor
	public boolean hasPreRoll() { return preRoll; }
	// Pre roll duration accessor
	public int getPreRollDuration() { return preRollDuration; }
	// Google Analytics accessor
	public String getGoogleAnalyticsID() { return googleAnalyticsId; }
	// Flurry Analytics accessor
	public String getFlurryAnalyticsID() { return flurryAnalyticsId; }
}
