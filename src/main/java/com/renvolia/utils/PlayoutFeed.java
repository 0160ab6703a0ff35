/*
 * Polls a remote XML feed of recently played tracks and programme-guide entries on a background
 * thread, keeps each kind in a capped list sorted newest start first, and works out which entry is
 * playing now after shifting the local clock back by the summed server, buffer, stream and feed
 * latencies. A caller builds it with a Handler, calls initDefaultItems so fallback items exist,
 * then calls init with the feed address; the poll loop idles until init sets the URL. Parsed items
 * go through addPlayoutItem and addEPGItem, then updateLists sorts both lists and hands off to the
 * process methods. Those methods reschedule themselves on the Handler for the moment the current
 * item ends or the next begins. Observers receive the current items and a visibility Boolean, but
 * item changes are pushed only while the feed is shown.
 */
package com.renvolia.utils;

import android.os.Handler;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Observable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PlayoutFeed extends Observable implements Runnable
{
	// debug
	private static final String TAG = PlayoutFeed.class.getSimpleName();
	
	// local
	////////
	
	private static final int MINIMUM_DURATION = 9000;
	/**
	 * Cap on each of the two item lists: adding a 25th entry evicts the one with the earliest
	 * start time. Items whose duration is under MINIMUM_DURATION are never stored; that value is
	 * 9000 ms, since durations are added to millisecond start times.
	 */
	private static final int MAX_ITEMS = 24;
	/**
	 * Period of the poll loop, and the fixed re-check period for playout items when ignoreDuration
	 * is set.
	 */
	private static final int DEFAULT_UPDATE_INTERVAL = 10 * 1000; // 10 secs
	// playout and epg data
	private static final String PLAYOUT_DATA_TAG = "playoutData";
	/**
	 * Direct children of the root with these names, compared ignoring case, hold the two item
	 * lists.
	 */
	private static final String EPG_DATA_TAG = "epgData";
	// feed
	private static final String PLAYOUT_ITEM_TAG = "playoutItem";
	/**
	 * Playout elements are checked against both spellings ignoring case; guide elements are
	 * checked only against EPG_ITEM_TAG, also ignoring case.
	 */
	private static final String PLAYOUT_ITEM_TAG2 = "playoutitem";
	private static final String EPG_ITEM_TAG = "epgItem";
	private static final String EPG_ITEM_TAG2 = "epgitem";
	// other
	private static final String ACTIONS_TAG = "actions";
	/**
	 * Action and custom-field elements and their wrappers are matched by exact case, unlike the
	 * item tags.
	 */
	private static final String ACTION_TAG = "action";
	private static final String CUSTOM_FIELDS_TAG = "customFields";
	private static final String CUSTOM_FIELD_TAG = "customField";
	
	// params
	/////////
	
	// tools
	private int id = 0;
	/**
	 * Stays null until init's background thread sets it; the poll loop skips fetching while it is
	 * null.
	 */
	private URL url = null;
	/**
	 * Last-Modified header of the last fetched feed. A download happens only when this or the new
	 * header is null, or when the two differ.
	 */
	private String lastModified = null;
	/**
	 * Runs this object's run() poll loop; both constructors start it.
	 */
	private Thread t = new Thread(this);
	/**
	 * Set true when the loop starts. clean sets it false, and the loop exits after its current
	 * sleep.
	 */
	private boolean feedRunning = false;
	
	/**
	 * updateLists re-sorts both lists newest start first, so the entry at idx - 1 starts after the
	 * one at idx.
	 */
	private ArrayList<EPGItem> epgItems = new ArrayList<EPGItem>();
	private ArrayList<PlayoutItem> playoutItems = new ArrayList<PlayoutItem>();	
	/**
	 * Once initDefaultItems has run these are never null, because the process methods fall back to
	 * the default items when nothing matches.
	 */
	private EPGItem currentEPGItem = null;
	private EPGItem nextEPGItem = null;
	private PlayoutItem currentPlayoutItem = null;
	private PlayoutItem nextPlayoutItem = null;
	
	private EPGItem defaultEPGItem = null;
	private PlayoutItem defaultPlayoutItem = null;
	
	/**
	 * Milliseconds subtracted from the local clock before matching items. It is recomputed only in
	 * updateLists, so changes to the delays below apply from the next call.
	 */
	private long latestOffset = 0;
	/**
	 * Local clock minus the server's Date header, in ms; positive when the local clock is ahead.
	 */
	private long httpServerOffset = 0;
	/**
	 * The low- and high-quality delays are stored in ms; streamDelay holds whichever is active.
	 */
	private long lowQualityStreamDelay = 0;
	private long highQualityStreamDelay = 0;
	private long streamDelay = 0;
	/**
	 * Stored in ms, although setFeedDelay takes seconds.
	 */
	private long feedDelay = 0;
	private long timeToFillBuffer = 0;
	
	/**
	 * Runs the timed re-check tasks. The process methods post to it, so they run on its thread as
	 * well as on the feed thread.
	 */
	private Handler handler = null;
	
	private DocumentBuilderFactory factory = null;
	private DocumentBuilder builder = null;
	private String xmlEncoding = null;
	
	/**
	 * While false, changes of current item are tracked but not sent to observers.
	 */
	private boolean visible = false;
	
	/**
	 * When set, parseActionsNode keeps only actions whose id is buy.
	 */
	private boolean onlyAddBuyActions = false;
	private String baseImageUrl = null;
	/**
	 * When set, no Last-Modified probe is sent and the feed is downloaded on every pass.
	 */
	private boolean ignoreModified = false;
	
	private boolean playoutDataEnabled = true;
	private boolean epgDataEnabled = true;
	/**
	 * When false, the probes use the connection's default request method instead of HEAD.
	 */
	private boolean headRequestEnabled = true;
	
	// toggles
	private boolean ignoreDuration = false;
	// - constructor
	public PlayoutFeed(Handler mainHandler)
	{
		// create document builder
		factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the remote feed
		factory.setExpandEntityReferences(false);
		// Support for these features varies by parser, so a refusal is ignored and the factory is
		// used as it is.
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			// If this fails, builder stays null and each later parse throws inside run, where the
			// error is caught.
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
		}
		
		// Must be set before any list processing, because the process methods post to it.
		this.handler = mainHandler;
		
		// start thread
		t.start();
	}
	/**
	 * Same set-up as the one-argument constructor. The id is passed to every EPGItem and
	 * PlayoutItem this feed creates, including the defaults.
	 */
	public PlayoutFeed(Handler mainHandler, int id)
	{
		// create document builder
		factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the remote feed
		factory.setExpandEntityReferences(false);
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
		}
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
		}
		
		this.handler = mainHandler;
		
		// start thread
		t.start();
		
		// play list id (if required)
		this.id = id;
	}
	// - feed control
	public void init(final String feedURL, final Integer delay)
	{
		// delay is in seconds and is applied to both qualities. It must be non-null, because it is
		// unboxed here.
		setStreamDelay(delay * 1000);
		
		// get http header info. to set-up server offset
		new Thread(new Runnable(){
			// The network call runs on its own thread. The poll loop picks up the new url on its
			// next pass.
			public void run()
			{
				try
				{
					url = new URL(feedURL);
					// Clearing the stored header makes the next poll download and parse the feed,
					// whatever the server reports.
					lastModified = null;
					
					GregorianCalendar time = new GregorianCalendar();
			        //get header by a HEAD request
					HttpURLConnection cn = (HttpURLConnection)url.openConnection();	

					if ( headRequestEnabled )
						cn.setRequestMethod("HEAD");
					
		            cn.connect();
		            
		            // The offset is the local time at receipt minus the parsed Date header. For
		            // example, a local 1,000,005,000 ms against a header parsed as 1,000,003,000
		            // ms gives 2000, which updateLists adds to latestOffset.
		            String httpResponseDate = cn.getHeaderField("Date");
		            long currentTime = new Date().getTime();
		            if ( httpResponseDate != null )
		            {
		            	try
		            	{
		            		time.setTime(DateUtils.parseDate(httpResponseDate));
		            		long httpResponseTime = time.getTimeInMillis();
		            		setHTTPServerOffset(currentTime - httpResponseTime);
		            	}
		            	catch ( DateParseException e )
		            	{
		            		// An absent or unparsable Date means no correction. Other failures,
		            		// such as a bad URL or a connection error, are swallowed below and
		            		// leave any earlier offset in place.
		            		setHTTPServerOffset(0);
		            	}
		            }
		            else
		            	setHTTPServerOffset(0);
		            
				} catch (Exception e)
				{
				}
			}
		}).start();
	}
	/**
	 * Same as the single-delay init, but with separate high- and low-quality delays in seconds;
	 * high quality stays active until setHighQuality(false). Here any failure resets the server
	 * offset to 0.
	 */
	public void init(final String feedURL, final Integer hqDelay, final Integer lqDelay)
	{
		// Argument order differs: this init takes high quality first, while setStreamDelay takes
		// low quality first.
		setStreamDelay(lqDelay * 1000, hqDelay * 1000);
		
		// get http header info. to set-up server offset
		new Thread(new Runnable(){
			public void run()
			{
				try
				{
					url = new URL(feedURL);
					lastModified = null;
					
					GregorianCalendar time = new GregorianCalendar();
			        //get header by a HEAD request
					HttpURLConnection cn = (HttpURLConnection)url.openConnection();
					
					if ( headRequestEnabled )
						cn.setRequestMethod("HEAD");						
		            cn.connect();
		            
		            String httpResponseDate = cn.getHeaderField("Date");
		            long currentTime = new Date().getTime();
		            if ( httpResponseDate != null )
		            {
		            	try
		            	{
		            		time.setTime(DateUtils.parseDate(httpResponseDate));
		            		long httpResponseTime = time.getTimeInMillis();
		            		setHTTPServerOffset(currentTime - httpResponseTime);
		            	}
		            	catch ( DateParseException e )
		            	{
		            		setHTTPServerOffset(0);
		            	}
		            }
		            else
		            	setHTTPServerOffset(0);
		            
				} catch (Exception e)
				{
					setHTTPServerOffset(0);
				}
			}
		}).start();
	}
	
	/**
	 * Every 10 s, once url is set, this checks Last-Modified. When the header changed or is
	 * unknown, it downloads and parses the whole feed, passes each valid element to the add
	 * methods, then calls updateLists, even when parsing threw.
	 */
	public void run()
	{
		// A single attribute map is reused for every item element and cleared before each one, so
		// each item sees only its own attributes.
		Hashtable<String, String> item = new Hashtable<String, String>();
		
		feedRunning = true;
		while ( feedRunning )
		{						
			if ( url != null )
			{
				try
				{					
					// get header by a HEAD request
					String modified = null;
					if ( !ignoreModified )
					{
						HttpURLConnection cn = (HttpURLConnection)url.openConnection();
						if ( headRequestEnabled )
							cn.setRequestMethod("HEAD");
						// Caching is turned off and no-cache headers are sent, so the probe
						// reports the server's current Last-Modified.
						cn.setDefaultUseCaches(false);
						cn.setUseCaches(false);
						cn.setRequestProperty("Cache-Control", "no-cache");
						cn.setRequestProperty("Pragma", "no-cache");
			            cn.connect();
			            modified = cn.getHeaderField("Last-Modified");
			            
			            cn.disconnect();
					}		         
		            
		            // Only two equal non-null values skip the download, so a server that sends no
		            // Last-Modified is fetched every 10 s.
		            if ( modified == null || lastModified == null || !lastModified.equals(modified) )
		            {
		            	// new data
		            	Log.d(TAG, "Requesting and parsing a new feed [" + url.toExternalForm() + "]");
		            	
		            	// Recorded before parsing; the catch below clears it again if loading
		            	// fails.
		            	lastModified = modified;
		            	
		            	// load the xml
		                try
		                {
		                	// load the xml from the url stream
		                	InputStream stream = url.openStream();
		                	InputSource is = new InputSource(stream);
		                	// An encoding set here replaces the one declared in the XML.
		                	if ( xmlEncoding != null )
		                		is.setEncoding(xmlEncoding);		                	
		                	Document dom;
		                	try
		                	{
		                		dom = builder.parse(is);
		                	}
		                	finally
		                	{
		                		// The stream is closed whether or not parsing succeeds.
		                		stream.close();
		                	}
		                	
		                	// get the root element
		                	Element root = dom.getDocumentElement();
		                	
		                	// get all the document data
		                    NodeList dataNodes = root.getChildNodes();
		                    // Only direct children of the root are scanned. A data section is
		                    // skipped when that kind of data is disabled.
		                    for (int dataNodeIdx = 0, count = dataNodes.getLength(); dataNodeIdx < count; dataNodeIdx++)
		                    {
		                        Node dataNode = dataNodes.item(dataNodeIdx);
		                        if ( dataNode.getNodeName().equalsIgnoreCase(EPG_DATA_TAG) && epgDataEnabled )
		                        {
		                        	// epg info.
		                        	NodeList epgItemNodes = dataNode.getChildNodes();
		                        	int noOfItems = epgItemNodes.getLength();

		                        	for (int itemIdx = 0; itemIdx < noOfItems; itemIdx++)
		                        	{	
		                        		item.clear();
		                        		
		                        		Node currentNode = epgItemNodes.item(itemIdx);
			                            if (currentNode.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG))
			                            {
			                            	String newName = null;		                            	
			                            	String newDuration = null;
			                            	
			                            	NamedNodeMap attributes = currentNode.getAttributes();
			                            	for (int i = 0; i < attributes.getLength(); i++)
			                            	{
			                            		Attr attribute = (Attr)attributes.item(i);
			                            		item.put(attribute.getNodeName(), attribute.getNodeValue());
			                            	}
			                            	
			                            	// get mandatory items
			                            	newName = item.get("name");
			                            	newDuration = item.get("duration");
			                            	
			                            	// An entry is offered to addEPGItem only if it has a
			                            	// non-empty name and some duration attribute.
			                            	// addEPGItem may still drop or merge it, and the
			                            	// actions go onto whatever object it returns.
			                            	if ( newName != null && newName.length() > 0 && newDuration != null )
			                            	{
			                            		// add new item
			                            		EPGItem newEPGItem = addEPGItem(item);
			                            		if ( newEPGItem != null )
			                            		{
			                            			newEPGItem.addActions(parseActionsNode(currentNode));
			                            		}
			                            	}
			                            }		                            
		                        	}
		                        }
		                        else if ( dataNode.getNodeName().equalsIgnoreCase(PLAYOUT_DATA_TAG) && playoutDataEnabled )
		                        {
		                        	// playout info. (recent tracks)
		                        	NodeList playoutItemNodes = dataNode.getChildNodes();
		                        	int noOfItems = playoutItemNodes.getLength();
		                        	PlayoutItem newPlayoutItem = null;

		                        	for (int itemIdx = 0; itemIdx < noOfItems; itemIdx++)
		                        	{	
		                        		item.clear();
		                        		
		                        		Node currentNode = playoutItemNodes.item(itemIdx);
			                            if (currentNode.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG) ||
			                            		currentNode.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG2))
			                            {
			                            	String newTitle = null;
			                            	String newDuration = null;
			                            	
			                            	NamedNodeMap attributes = currentNode.getAttributes();
			                            	for (int i = 0; i < attributes.getLength(); i++)
			                            	{
			                            		Attr attribute = (Attr)attributes.item(i);
			                            		item.put(attribute.getNodeName(), attribute.getNodeValue());
			                            	}
			                            	
			                            	newTitle = item.get("title");
			                            	newDuration = item.get("duration");
			                            	
			                            	// Playout entries need a non-empty title and a
			                            	// duration. Actions and custom fields are attached to
			                            	// the returned item, which is the stored one only when
			                            	// it was newly added.
			                            	if ( newTitle != null && newTitle.length() > 0 && newDuration != null )
			                            	{
			                            		// add new item
			                            		newPlayoutItem = addPlayoutItem(item);
			                            	
			                            		// add playout item actions
										    	newPlayoutItem.addActions(parseActionsNode(currentNode));
			                            		// add playout item custom fields
										    	newPlayoutItem.addCustomFields(parseCustomFieldsNode(currentNode));
			                            	}
			                            }
		                        	}
		                        }
		                    }
		                }
		                catch (Exception e)
		                {
		                	// not loaded: the next pass fetches again, whatever the server's Last-Modified
		                	lastModified = null;
		                }
		                
		                // update the displayed list
		            	updateLists();		            	
		            }
				} catch (SocketException e){
				} catch (Exception e){}
			}
			
			// update interval
			try
			{
				// An interrupt only ends this sleep early; the loop carries on while feedRunning
				// is true.
				Thread.sleep(DEFAULT_UPDATE_INTERVAL);
			} catch (InterruptedException e){}
		}
	}
	// - data management
	public void initDefaultItems(Stations stations, int stationIdx)
	{
		// Builds fallback items from the station's options. A missing title or name becomes an
		// empty string, while image URLs may stay null. The defaults become current and both lists
		// are emptied, so this must run before any processing reads the current item's title or
		// name.
		defaultEPGItem = new EPGItem(id);
		defaultPlayoutItem = new PlayoutItem(id);
		
		defaultPlayoutItem.type = "";
		defaultPlayoutItem.time = 0;
		defaultPlayoutItem.imageUrl = stations.getOption(stationIdx, "defaultNowPlayingImageUrl");
		defaultPlayoutItem.duration = 0;
		defaultPlayoutItem.artist = "";
		defaultPlayoutItem.buyUrl1 = "";
		defaultPlayoutItem.album = "";
		defaultPlayoutItem.title = stations.getOption(stationIdx, "defaultNowPlayingTitle");
		if ( defaultPlayoutItem.title == null )
			defaultPlayoutItem.title = "";
		
		defaultEPGItem.name = stations.getOption(stationIdx, "defaultNowEpgTitle");
		if ( defaultEPGItem.name == null )
		{
			// The guide name falls back from defaultNowEpgTitle to defaultEpgName, then to an
			// empty string.
			defaultEPGItem.name = stations.getOption(stationIdx, "defaultEpgName");
			if ( defaultEPGItem.name == null )
			defaultEPGItem.name = "";
		}
		defaultEPGItem.description = stations.getOption(stationIdx, "defaultNowEpgSubtitle");
		if ( defaultEPGItem.description == null )
			defaultEPGItem.description = "";
		defaultEPGItem.imageUrl = stations.getOption(stationIdx, "defaultNowEpgImageUrl");
		defaultEPGItem.time = 0;
		defaultEPGItem.duration = 0;
		
		currentPlayoutItem = defaultPlayoutItem;
		currentEPGItem = defaultEPGItem;
		
		epgItems.clear();
		playoutItems.clear();
	}
	/**
	 * Buffer fill time in ms, added to latestOffset at the next updateLists.
	 */
	public void setTimeToFillBuffer(long time)
	{
		// push buffer fill time to help compensate for current buffer level
		if ( timeToFillBuffer != time )
		{
			timeToFillBuffer = time;
		}
	}
	public void setHTTPServerOffset(long serverOffset)
	{
		// push http server offset
		httpServerOffset = serverOffset;
	}
	/**
	 * Both qualities get the same delay in ms, and high quality is made active.
	 */
	public void setStreamDelay(long delay)
	{
		// push stream delay (in ms) to compensate for the media player
		lowQualityStreamDelay = delay;
		highQualityStreamDelay = delay;
		streamDelay = highQualityStreamDelay;
	}
	public void setStreamDelay(long lqDelay, long hqDelay)
	{
		// push stream delay (in ms) to compensate for the media player
		lowQualityStreamDelay = lqDelay;
		highQualityStreamDelay = hqDelay;
		streamDelay = highQualityStreamDelay;
	}
	/**
	 * For example, 5 seconds is stored as 5000 ms.
	 */
	public void setFeedDelay(long delay)
	{
		// push feed delay (in secs) to compensate for feed out of sync
		feedDelay = delay * 1000;
	}
	/**
	 * Only chooses which stored delay counts; latestOffset changes at the next updateLists.
	 */
	public void setHighQuality(boolean isHighQuality)
	{
		if ( isHighQuality )
			streamDelay = highQualityStreamDelay;
		else
			streamDelay = lowQualityStreamDelay;
	}
	/**
	 * One-way switch with no reset.
	 */
	public void setOnlyAddBuyActions()
	{
		onlyAddBuyActions = true;
	}
	public void setXMLEncoding(String encoding)
	{
		xmlEncoding = encoding;
	}
	public void setBaseImageUrl(String url)
	{
		baseImageUrl = url;
	}
	public void ignoreModifiedDate(boolean ignore)
	{
		ignoreModified = ignore;
	}
	/**
	 * A disabled kind is skipped while parsing, and its list is neither sorted nor processed.
	 * There is no call to re-enable it.
	 */
	public void disablePlayoutData()
	{
		playoutDataEnabled = false;
	}
	public void disableEPGData()
	{
		epgDataEnabled = false;
	}
	/**
	 * Applies to init's offset probe as well as the poll loop's probe. When false,
	 * HttpURLConnection's default method, GET, is used.
	 */
	public void enableInitHeadRequest(boolean enable)
	{
		headRequestEnabled = enable;
	}
	/**
	 * When set, playout checks repeat every 10 s instead of at the computed item boundary; guide
	 * checks are not affected.
	 */
	public void ignoreDurationEnabled(boolean enable)
	{
		ignoreDuration = enable;
	}
	// - getters
	public ArrayList<PlayoutItem> getPlayoutItems()
	{
		// Returns the live list, which the feed thread sorts and changes, not a copy.
		return playoutItems;
	}
	/**
	 * Builds a new list of the items whose status is history, ignoring case. Every stored item
	 * must have a non-null status for this check.
	 */
	public ArrayList<PlayoutItem> getPlayoutHistoryItems()
	{
		ArrayList<PlayoutItem> playoutHistoryItems = new ArrayList<PlayoutItem>();
		for ( PlayoutItem item : playoutItems )
		{
			if ( item.status.equalsIgnoreCase("history") )
				playoutHistoryItems.add(item);
		}
		
		return playoutHistoryItems;
	}
	/**
	 * Recomputes the current items, then sends three notices in order: the current playout item,
	 * the current guide item, then Boolean true. setChanged is needed before each one, because
	 * Observable notifies only when flagged and clears the flag after notifying.
	 */
	public void show()
	{
		visible = true;
		
		updateLists();
		
		setChanged();
		notifyObservers(currentPlayoutItem);
		
		setChanged();
		notifyObservers(currentEPGItem);
		
		setChanged();
		notifyObservers(new Boolean(visible));
	}
	/**
	 * Only Boolean false is sent. Processing keeps running, but item changes are not pushed again
	 * until show.
	 */
	public void hide()
	{
		visible = false;
		
		setChanged();
		notifyObservers(new Boolean(visible));
	}
	/**
	 * Stores a new item only if it lasts at least MINIMUM_DURATION ms. If the name is already in
	 * the list, that entry's time and duration are updated instead. In the too-short and repeat
	 * cases the unstored new object is returned, so the result is never null.
	 */
	public synchronized EPGItem addEPGItem(Hashtable<String, String> epgItem)
	{
		EPGItem repeatedItem = null;
		
		// create new item
		EPGItem newItem = new EPGItem(id);
		newItem.populate(epgItem);
		
		if ( baseImageUrl != null )
		{
			// Here the prefix is added unconditionally; addPlayoutItem adds it only to a non-empty
			// image URL.
			newItem.imageUrl = baseImageUrl + newItem.imageUrl;
		}
		
		if ( newItem.duration < MINIMUM_DURATION )
		{
			// do not add the item
			return newItem;
		}
		else
		{
			// check if a similar item exists
			for (EPGItem currentItem : epgItems)
			{
				// Matching is by exact name. If several stored items share the name, the last in
				// list order is the one updated.
				if (currentItem.name.equals(newItem.name))
				{
					repeatedItem = currentItem;
				}
			}
			
			if ( repeatedItem != null )
			{
				repeatedItem.time = newItem.time;
				repeatedItem.duration = newItem.duration;
				
				// do not add the item
				return newItem;
			}
			else
			{
				// a new item
				epgItems.add(newItem);
				
				// Keep at most MAX_ITEMS entries by removing the oldest and cleaning it (the list is
				// kept newest first, so index 0 is the newest).
				if ( epgItems.size() > MAX_ITEMS )
				{
					// The scan starts from the new item and keeps it on ties, so the new item is
					// itself evicted when it is the oldest. Example: with 24 stored items starting
					// from 100 to 2400 and a new one at 50, the new one is removed and cleaned,
					// though still returned.
					EPGItem removeItem = newItem;
					for (EPGItem currentItem : epgItems)
					{
						if (currentItem.time < removeItem.time)
							removeItem = currentItem;
					}
					epgItems.remove(removeItem);
					removeItem.clean();
				}
			}
		}

		return newItem;
	}
	/**
	 * Same flow as addEPGItem, but keyed by title. A repeat also copies the new status onto the
	 * stored item.
	 */
	public synchronized PlayoutItem addPlayoutItem(Hashtable<String, String> playoutItem)
	{
		PlayoutItem repeatedItem = null;
		
		// create new item
		PlayoutItem newItem = new PlayoutItem(id);
		newItem.populate(playoutItem);
		
		if ( baseImageUrl != null && newItem.imageUrl != null && newItem.imageUrl.length() > 0 )
		{
			newItem.imageUrl = baseImageUrl + newItem.imageUrl;
		}
		
		if ( newItem.duration < MINIMUM_DURATION )
		{
			// do not add the item
			return newItem;
		}
		else
		{
			// check if a similar item exists
			for (PlayoutItem currentItem : playoutItems)
			{
				if (currentItem.title.equals(newItem.title))
				{
					repeatedItem = currentItem;
				}
			}
			
			if ( repeatedItem != null )
			{
				repeatedItem.time = newItem.time;
				repeatedItem.duration = newItem.duration;
				repeatedItem.status = newItem.status;
				
				// do not add the item
				return newItem;
			}
			else
			{
				// a new item
				playoutItems.add(newItem);
				
				// Keep at most MAX_ITEMS entries by removing the oldest and cleaning it (the list is
				// kept newest first, so index 0 is the newest).
				if ( playoutItems.size() > MAX_ITEMS )
				{
					// Same eviction as in addEPGItem: the earliest start time loses, and the new
					// item wins ties for removal.
					PlayoutItem removeItem = newItem;
					for (PlayoutItem currentItem : playoutItems)
					{
						if (currentItem.time < removeItem.time)
							removeItem = currentItem;
					}
					playoutItems.remove(removeItem);
					removeItem.clean();
				}
			}
		}

		return newItem;
	}
	/**
	 * Walks the newest-first list to find the item playing at the shifted time (now minus
	 * latestOffset), then schedules itself for the next boundary. Future items come first, so
	 * soonestFutureStartTime ends as the earliest future start seen before the match. Example:
	 * items start at 100, 50 and 0, each lasting 40, and the shifted time is 60. The item at 100
	 * is future, the one from 50 to 90 is current, next is the item at 100, and the re-check comes
	 * in min(100, 90) - 60 = 30 ms.
	 */
	public synchronized void processPlayoutItems()
	{
		long soonestFutureStartTime = -1; 
		long currentTime = (new Date()).getTime() - latestOffset;
		int idx = 0;
		
		Log.d(TAG, "processPlayoutItems (" + playoutItems.size()+")");
		
		while (idx < playoutItems.size())
		{
			PlayoutItem currentItem = playoutItems.get(idx);
			
			// get start and end times of current item
			long startTime = currentItem.time;
			long endTime = startTime + currentItem.duration;			
			
			// is item current?
			if ( currentTime > startTime && currentTime < endTime )
			{
				Log.d(TAG, currentItem.title+", "+currentItem.time);
				
				// A different object with the same title as the current item does not count as a
				// change, so no notice is sent. On a real change, next becomes the neighbour at
				// idx - 1, which starts later; the newest item has no next.
				if ( currentPlayoutItem != currentItem && !currentPlayoutItem.title.equals(currentItem.title) )
				{
					// newly found current item
					if ( idx > 0 )
						nextPlayoutItem = playoutItems.get(idx - 1);
					else
						nextPlayoutItem = null;
					
					currentPlayoutItem = currentItem;
					
					if ( visible )
					{
						setChanged();
						notifyObservers(currentPlayoutItem);
					}
				}
				
				long playoutItemExpiryInterval;
				// The timer fires at whichever comes first: the end of this item or the start of a
				// later item that overlaps it.
				if ( soonestFutureStartTime != -1 && soonestFutureStartTime < endTime )
					playoutItemExpiryInterval = soonestFutureStartTime - currentTime;
				else
					playoutItemExpiryInterval = endTime - currentTime;
				
				// Removing before posting keeps at most one pending check of this kind on the
				// handler.
				handler.removeCallbacks(checkPlayoutListTask);
				if ( !ignoreDuration )
				{
					Log.d(TAG, "1. Next Playout item update in " + playoutItemExpiryInterval + "msecs");
					handler.postDelayed(checkPlayoutListTask, playoutItemExpiryInterval);
				} else 
					handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
				
				return;
			}
			else
			{
				// item is not (yet) current
				if ( currentTime < startTime )
				{
					// found future item
					soonestFutureStartTime = startTime;
				}
			}
			idx++;
		}
		
		// no playout items found for the current time
		if ( currentPlayoutItem != defaultPlayoutItem )
		{
			// Nothing is playing, so the fallback becomes current and observers are told once, if
			// visible.
			currentPlayoutItem = defaultPlayoutItem;
			
			if ( visible )
			{
				setChanged();
				notifyObservers(currentPlayoutItem);
			}
		}
		
		// With no future item, the check repeats every second. Otherwise it comes at the next
		// start: a start 5000 ms after the shifted time gives 5000.
		long playoutItemExpiryInterval = 1000; // default	
		if ( soonestFutureStartTime != -1 )
		{
			playoutItemExpiryInterval = soonestFutureStartTime - currentTime;			
		} 
		
		handler.removeCallbacks(checkPlayoutListTask);
		if ( !ignoreDuration )
		{
			Log.d(TAG, "2. Next Playout item update in " + playoutItemExpiryInterval + "msecs");
			handler.postDelayed(checkPlayoutListTask, playoutItemExpiryInterval);
		} else
			handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
	}
	/**
	 * Mirrors processPlayoutItems for guide entries, matched by name. It always schedules at the
	 * computed boundary, whatever ignoreDuration says.
	 */
	public synchronized void processEPGItems()
	{				
		long soonestFutureStartTime = -1; 
		long currentTime = (new Date()).getTime() - latestOffset;
		int idx = 0;

		while (idx < epgItems.size())
		{
			EPGItem currentItem = epgItems.get(idx);
			
			// get start and end times of current item
			long startTime = currentItem.time;
			long endTime = startTime + currentItem.duration;			
			
			// is item current?
			if ( currentTime > startTime && currentTime < endTime )
			{
				// A different entry with the same name is not a change. On a real change, next
				// becomes the entry at idx - 1, or null for the newest.
				if ( currentEPGItem != currentItem && !currentEPGItem.name.equals(currentItem.name) )
				{					
					// newly found current item
					if ( idx > 0 )
						nextEPGItem = epgItems.get(idx - 1);
					else
						nextEPGItem = null;
					
					currentEPGItem = currentItem;
					
					if ( visible )
					{
						setChanged();
						notifyObservers(currentEPGItem);
					}
				}
				
				long epgItemExpiryInterval;
				if ( soonestFutureStartTime != -1 && soonestFutureStartTime < endTime )
					epgItemExpiryInterval = soonestFutureStartTime - currentTime;
				else
					epgItemExpiryInterval = endTime - currentTime;
				
				handler.removeCallbacks(checkEPGListTask);
				handler.postDelayed(checkEPGListTask, epgItemExpiryInterval);
				
				return;
			}
			else
			{
				// item is not (yet) current
				if ( currentTime < startTime )
				{
					// found future item
					soonestFutureStartTime = startTime;
				}
			}
			idx++;
		}
		
		// no epg items found for the current time
		if ( currentEPGItem != defaultEPGItem )
		{
			currentEPGItem = defaultEPGItem;
			
			if ( visible )
			{
				setChanged();
				notifyObservers(currentEPGItem);
			}
		}
		
		long epgItemExpiryInterval = 1000; // default			
		if ( soonestFutureStartTime != -1 )
			epgItemExpiryInterval = soonestFutureStartTime - currentTime;
		
		handler.removeCallbacks(checkEPGListTask);
		handler.postDelayed(checkEPGListTask, epgItemExpiryInterval);
	}
	/**
	 * Called after every poll and by show, so changes to the delays and offsets take effect here.
	 * It then sorts each enabled list and picks the current items.
	 */
	public synchronized void updateLists()
	{		
		// combine stream latencies
		// Sum of every latency between the feed's timestamps and what the listener hears. For
		// example, a server offset of 2000, buffer fill of 3000, stream delay of 10000 and feed
		// delay of 5000 give 20000 ms, so an item stamped T is treated as current only once the
		// local clock passes T + 20 s.
		latestOffset = httpServerOffset + timeToFillBuffer + streamDelay + feedDelay;								
				
		Log.e(TAG, "latestOffset == " +(latestOffset/1000)+"secs");
		
		// update epg items
		if ( epgDataEnabled )
		{
			// A positive result when o2 starts earlier puts later start times first.
			Collections.sort(epgItems, new Comparator<EPGItem>(){
		        public int compare(EPGItem o1, EPGItem o2) {
		            // Note: this comparison will not work with primitive
		        	// long values greater than Integer.MAX_VALUE
		            return (int)(o2.time - o1.time);
		        }
		    });	
			for (EPGItem item : epgItems){
			}
		}
		
		// update playout items	
		if ( playoutDataEnabled )
		{
			Collections.sort(playoutItems, new Comparator<PlayoutItem>(){
		        public int compare(PlayoutItem o1, PlayoutItem o2) {
		            // Note: this comparison will not work with primitive
		        	// long values greater than Integer.MAX_VALUE
		            return (int)(o2.time - o1.time);
		        }
		    });
			if ( playoutItems != null )
			{
				for (PlayoutItem item : playoutItems){
				}
			}
		}
		
		processLists();
	}
	
	/**
	 * Only enabled kinds are processed, and each process method reschedules its own timer.
	 */
	public void processLists()
	{
		if ( playoutDataEnabled )
			processPlayoutItems();
		if ( epgDataEnabled )
			processEPGItems();
	}
	// - utilities
	public void clean()
	{
		// The poll loop stops after its current sleep, and any pending handler checks are removed.
		feedRunning = false;
		
		if ( handler != null )
		{
			handler.removeCallbacks(checkEPGListTask);
			handler.removeCallbacks(checkPlayoutListTask);
		}
	}
	public PlayoutItem getCurrentPlayoutItem()
	{
		return currentPlayoutItem;
	}
	public PlayoutItem getDefaultPlayoutItem()
	{
		return defaultPlayoutItem;
	}
	public EPGItem getCurrentEPGItem()
	{
		return currentEPGItem;
	}	
	public EPGItem getDefaultEPGItem()
	{
		return defaultEPGItem;
	}
	/**
	 * Set only when a new current guide entry is found, and left unchanged otherwise, including
	 * when the default takes over.
	 */
	public EPGItem getNextEPGItem()
	{
		return nextEPGItem;
	}
	
	/**
	 * Posted by processEPGItems so it runs again at the next boundary, on the handler's thread.
	 */
	private Runnable checkEPGListTask = new Runnable()
	{
		public void run()
		{
			processEPGItems();
		}
	};
	private Runnable checkPlayoutListTask = new Runnable()
	{
		public void run()
		{
			processPlayoutItems();
		}
	};
	
	/**
	 * Reads the first direct actions child of the item. Each action child becomes an Action with
	 * its type, uri, id and name attributes; other attributes are ignored. Returns an empty list
	 * when there are none.
	 */
	public ArrayList<Action> parseActionsNode(Node node)
	{
		ArrayList<Action> actionList = new ArrayList<Action>();
		
		Node actionsNode = findSubNode(ACTIONS_TAG, node);
		if ( actionsNode != null )
		{
			NodeList actionNodes = actionsNode.getChildNodes();
			int noOfActions = actionNodes.getLength();
			for (int actionIdx = 0; actionIdx < noOfActions; actionIdx++)
			{
				Node currentNode = actionNodes.item(actionIdx);
	            if (currentNode.getNodeName().equals(ACTION_TAG))
	            {
	            	// add action
	            	Action newAction = new Action();
	            	
	            	NamedNodeMap attributes = currentNode.getAttributes();
	            	for (int i = 0; i < attributes.getLength(); i++)
	            	{
	            		Attr attribute = (Attr)attributes.item(i);
	            		if (attribute.getNodeName().equals("type")) newAction.type = attribute.getNodeValue();
	            		else if (attribute.getNodeName().equals("uri")) newAction.uri = attribute.getNodeValue();
	            		else if (attribute.getNodeName().equals("id")) newAction.id = attribute.getNodeValue();
	            		else if (attribute.getNodeName().equals("name")) newAction.name = attribute.getNodeValue();
	            	}
	            	
	            	// With the filter on, a null or different id drops the action.
	            	if ( onlyAddBuyActions )
	            	{
	            		if ( "buy".equals(newAction.id) )
	            			actionList.add(newAction);
	            	}
	            	else
	            	{
	            		actionList.add(newAction);
	            	}
	            }
			}
		}
		
		return actionList;
	}
	/**
	 * Collects name and value pairs from the first direct customFields child. A field missing
	 * either attribute is skipped, and a repeated name keeps the last value.
	 */
	public Hashtable<String, String> parseCustomFieldsNode(Node node)
	{
		Hashtable<String, String> customFieldList = new Hashtable<String, String>();
		
		Node customFieldsNode = findSubNode(CUSTOM_FIELDS_TAG, node);
		if ( customFieldsNode != null )
		{
			NodeList customFieldNodes = customFieldsNode.getChildNodes();
			int noOfCustomFields = customFieldNodes.getLength();
			for (int customFieldIdx = 0; customFieldIdx < noOfCustomFields; customFieldIdx++)
			{
				Node currentNode = customFieldNodes.item(customFieldIdx);
	            if (currentNode.getNodeName().equals(CUSTOM_FIELD_TAG))
	            {
	            	String name = null;
	            	String value = null;
	            	
	            	NamedNodeMap attributes = currentNode.getAttributes();
	            	for (int i = 0; i < attributes.getLength(); i++)
	            	{
	            		Attr attribute = (Attr)attributes.item(i);
	            		if (attribute.getNodeName().equals("name")) name = attribute.getNodeValue();
	            		else if (attribute.getNodeName().equals("value")) value = attribute.getNodeValue();
	            	}
	            	
	            	if ( name != null && value != null )
	            		customFieldList.put(name, value);
	            }
			}
		}
		
		return customFieldList;
	}
	
	/**
	 * Returns the first direct element child whose name matches exactly; deeper descendants are
	 * not searched.
	 */
	public Node findSubNode(String name, Node node)
	{
		// Only element nodes are searched; any other node type gives null.
		if (node.getNodeType() != Node.ELEMENT_NODE)
			return null;
		
		if( node.hasChildNodes() )
		{
			NodeList list= node.getChildNodes();
			for(int i=0; i < list.getLength(); i++)
			{
				Node subnode = list.item(i);
				if( subnode.getNodeType() == Node.ELEMENT_NODE )
				{
					if( subnode.getNodeName().equals(name) )
					{
						return subnode;
					}
				}
			}
		}
		
		return null;
	}
}
