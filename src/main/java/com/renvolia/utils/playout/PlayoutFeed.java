/*
 * Turns an XML playout and EPG document into two capped lists of timed items, deduplicated by
 * name, and works out which item of each list is on air now. parseData fills the lists through
 * addItem, then updateLists recomputes the clock offset, sorts both lists newest first and calls
 * processLists. processPlayoutItems and processEPGItems pick the current item, notify observers
 * when it changes, and post a check task on the Handler so they run again at the next item
 * boundary. When nothing matches, the items built by initDefaultItems stand in, and clean empties
 * both lists and cancels any pending checks.
 */
package com.renvolia.utils.playout;

import android.os.Handler;
import android.util.Log;

import com.renvolia.utils.Feed;
import com.renvolia.utils.Stations;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PlayoutFeed extends Feed
{
	private final static String TAG = PlayoutFeed.class.getSimpleName();

	private final static String PLAYOUT_ITEM_TAG = "playoutItem";
	private final static String EPG_ITEM_TAG = "epgItem";
	private final static String PLAYOUT_DATA_TAG = "playoutData";
	private final static String EPG_DATA_TAG = "epgData";
	private final static String EPG_DATA_NEXT_TAG = "epgDataNext";

	private final static String CUSTOM_FIELDS_TAG = "customFields";
	private final static String CUSTOM_FIELD_TAG = "customField";

	/**
	 * Fallback delay in ms before the next check. It is used when no future item is known or when
	 * item durations are ignored.
	 */
	private final static int DEFAULT_UPDATE_INTERVAL = 10000;
	private final static int DEFAULT_TIME_TO_FILL_BUFFER = 10000;

	/**
	 * In ms; addItem rejects any item shorter than this.
	 */
	private final static int MINIMUM_DURATION = 10000;

	// Total offset subtracted from the device clock when matching items
	private long latestOffset = 0;

	private long lowQualityStreamDelay = 0;
	private long highQualityStreamDelay = 0;
	/**
	 * Holds whichever of the two quality delays was chosen last. It only reaches latestOffset when
	 * updateLists runs next.
	 */
	private long streamDelay = 0;

	// Manual delay added to all the timers
	private long feedDelay = 0;

	// Time taken from tuning to start of playback
	// Or time taken to fill playback buffer
	private long bufferTime = DEFAULT_TIME_TO_FILL_BUFFER;

	/**
	 * When false, each processing pass notifies observers with null instead of scheduling the next
	 * check.
	 */
	private boolean update = true;

	private boolean playoutDataEnabled = true;
	private boolean epgDataEnabled = true;
	/**
	 * When true, checks run every DEFAULT_UPDATE_INTERVAL instead of at the computed item
	 * boundaries.
	 */
	private boolean ignoreDuration = false;

	private Handler handler = null;

	/**
	 * The process methods compare against these to decide whether observers need a new
	 * notification.
	 */
	private PlayoutItem currentPlayoutItem;
	private EPGItem currentEPGItem;
	private PlayoutItem defaultPlayoutItem;
	private EPGItem defaultEPGItem;

	/**
	 * Raw element of the last epgItem found under epgDataNext, read through
	 * getEpgItemNextAttribute.
	 */
	private Element epgItemNext;

	/**
	 * This is the cap per list. addItem drops the oldest item once a list grows past it.
	 */
	private static final int MAX_ITEMS = 24;

	/**
	 * Both lists are changed by parsing and read by the Handler tasks; addItem, updateLists and
	 * both process methods synchronize on this feed.
	 */
	private ArrayList<PlayoutFeedItem> playoutItems = new ArrayList<PlayoutFeedItem>();
	private ArrayList<PlayoutFeedItem> epgItems = new ArrayList<PlayoutFeedItem>();

	public int id;

	/**
	 * The handler must be non-null for clean and for the process methods whenever update is on.
	 */
	public PlayoutFeed(Handler handler, int id)
	{
		this.id = id;
		this.handler = handler;
	}

	/**
	 * Starts on the high-quality delay until setHighQuality picks one.
	 */
	public void setStreamDelay(long lowQualityDelay, long highQualityDelay)
	{
		lowQualityStreamDelay = lowQualityDelay;
		highQualityStreamDelay = highQualityDelay;
		streamDelay = highQualityStreamDelay;
	}

	public void setBufferTime(long bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void setUpdate(boolean update)
	{
		this.update = update;
	}

	public void setHighQuality(boolean isHighQuality)
	{
		if (isHighQuality)
			streamDelay = highQualityStreamDelay;
		else
			streamDelay = lowQualityStreamDelay;
	}

	public void disablePlayoutData()
	{
		playoutDataEnabled = false;
	}

	public void disableEPGData()
	{
		epgDataEnabled = false;
	}

	public void ignoreDurationEnabled(boolean enabled)
	{
		ignoreDuration = enabled;
	}

	public ArrayList<PlayoutFeedItem> getPlayoutItems()
	{
		return playoutItems;
	}

	/**
	 * Copies the list in its current order, which is newest first after updateLists.
	 */
	public PlayoutItem[] getPlayoutItemsArray()
	{
		PlayoutItem[] playoutItemsArray = null;

		if (playoutItems != null)
		{
			playoutItemsArray = new PlayoutItem[playoutItems.size()];
			playoutItems.toArray(playoutItemsArray);
		}

		return playoutItemsArray;
	}

	/**
	 * Keeps items whose status equals "history", ignoring case. The cast holds because
	 * parsePlayoutItems only adds PlayoutItem objects to this list.
	 */
	public ArrayList<PlayoutItem> getPlayoutHistoryItems()
	{
		ArrayList<PlayoutItem> playoutHistoryItems = new ArrayList<PlayoutItem>();

		for (PlayoutFeedItem item : playoutItems)
		{
			if (item.status.equalsIgnoreCase("history"))
			{
				playoutHistoryItems.add((PlayoutItem) item);
			}
		}

		return playoutHistoryItems;
	}

	public PlayoutItem[] getPlayoutHistoryItemsArray()
	{
		ArrayList<PlayoutItem> playoutHistoryItemsList = getPlayoutHistoryItems();
		PlayoutItem[] playoutItemsArray = null;

		if (playoutHistoryItemsList != null)
		{
			playoutItemsArray = new PlayoutItem[playoutHistoryItemsList.size()];
			playoutHistoryItemsList.toArray(playoutItemsArray);
		}

		return playoutItemsArray;
	}

	/**
	 * Only element children named playoutItem, in any case, become items. Text nodes and other
	 * tags are skipped, and nothing is added while playout data is disabled.
	 */
	private void parsePlayoutItems(NodeList dataNodes)
	{
		for (int dataItemIdx = 0; dataItemIdx < dataNodes.getLength(); dataItemIdx++)
		{
			final Node dataNode = dataNodes.item(dataItemIdx);

			if (dataNode.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG) && dataNode.getNodeType() == Node.ELEMENT_NODE && playoutDataEnabled)
			{
				final PlayoutItem item = new PlayoutItem();
				item.populate((Element) dataNode);
				item.addCustomFields(parseCustomFieldsNode(dataNode));
				addItem(playoutItems, item);
			}
		}
	}

	/**
	 * Mirrors parsePlayoutItems for epgItem elements, the EPG list and the EPG enable flag.
	 */
	private void parseEPGItems(NodeList dataNodes)
	{
		for (int dataItemIdx = 0; dataItemIdx < dataNodes.getLength(); dataItemIdx++)
		{
			final Node dataNode = dataNodes.item(dataItemIdx);

			if (dataNode.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG) && dataNode.getNodeType() == Node.ELEMENT_NODE && epgDataEnabled)
			{
				EPGItem item = new EPGItem();
				item.populate((Element) dataNode);
				item.addCustomFields(parseCustomFieldsNode(dataNode));
				addItem(epgItems, item);
			}
		}
	}

	/**
	 * Bare items directly under the root cause the whole root child list to be parsed, while the
	 * data wrapper elements parse only their own children. On a SAX or IO failure updateLists is
	 * skipped, so the lists and current items stay as they were.
	 */
	public void parseData(InputSource source)
	{
		Document dom;
		try
		{
			dom = builder.parse(source);
			Element root = dom.getDocumentElement();
			final NodeList nodes = root.getChildNodes();
			for (int itemIdx = 0; itemIdx < nodes.getLength(); itemIdx++)
			{
				final Node node = nodes.item(itemIdx);
				if (node.getNodeName().equalsIgnoreCase(PLAYOUT_ITEM_TAG))
				{
					// Each playoutItem sibling re-parses the whole root list. addItem absorbs the
					// repeats by matching names and rewriting time, duration and status.
					parsePlayoutItems(nodes);
				}
				else if (node.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG))
				{
					parseEPGItems(nodes);
				}
				else if (node.getNodeName().equalsIgnoreCase(EPG_DATA_TAG))
				{
					parseEPGItems(node.getChildNodes());
				}
				else if (node.getNodeName().equalsIgnoreCase(EPG_DATA_NEXT_TAG))
				{
					NodeList dataNodes = node.getChildNodes();
					// If several epgItem elements appear, the last one wins.
					for (int dataItemIdx = 0; dataItemIdx < dataNodes.getLength(); dataItemIdx++)
					{
						final Node dataNode = dataNodes.item(dataItemIdx);

						if (dataNode.getNodeName().equalsIgnoreCase(EPG_ITEM_TAG) && dataNode.getNodeType() == Node.ELEMENT_NODE)
						{
							epgItemNext = (Element) dataNode;
						}
					}
				}
				else if (node.getNodeName().equalsIgnoreCase(PLAYOUT_DATA_TAG))
				{
					parsePlayoutItems(node.getChildNodes());
				}
			}

			updateLists();
		}
		catch (SAXException e)
		{
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Merges one parsed item into the given list, matching existing entries by name.
	 */
	public synchronized void addItem(ArrayList<PlayoutFeedItem> playoutFeedItems, PlayoutFeedItem playoutItem)
	{
		// Don't cache the item if it has duration less than 10 seconds or no name
		if (playoutItem.duration < MINIMUM_DURATION || playoutItem.name == null || playoutItem.name.length() < 1)
		{
			return;
		}

		PlayoutFeedItem repeatedItem = null;
		// There is no break, so when two entries share a name, the last one in the list is
		// updated.
		for (PlayoutFeedItem currentItem : playoutFeedItems)
		{
			// Check for the item is not already in the list
			if (currentItem.name.equals(playoutItem.name))
				repeatedItem = currentItem;
		}

		// Only time, duration and status are copied; the existing entry keeps its element and
		// custom fields.
		if (repeatedItem != null)
		{
			// The item is already in the list.
			// Let's use the new item properties
			repeatedItem.time = playoutItem.time;
			repeatedItem.duration = playoutItem.duration;
			repeatedItem.status = playoutItem.status;
		}
		else
		{
			playoutFeedItems.add(playoutItem);
			// For example, a 25th distinct item pushes the size to 25 and the entry with the
			// smallest time is removed. The scan starts at the new item and uses a strict <, so a
			// new item that no other entry predates is removed itself.
			if (playoutFeedItems.size() > MAX_ITEMS)
			{
				// Drop the oldest start. The list is kept newest first, so index 0 is the newest.
				PlayoutFeedItem oldestItem = playoutItem;
				for (PlayoutFeedItem currentItem : playoutFeedItems)
				{
					if (currentItem.time < oldestItem.time)
						oldestItem = currentItem;
				}
				playoutFeedItems.remove(oldestItem);
			}
		}
	}

	/**
	 * Relies on the newest-first order set by updateLists.
	 */
	public synchronized void processPlayoutItems()
	{
		long soonestFutureStartTime = -1;
		// Moves now back by the total offset. With a 20000 ms offset, an item starting at T
		// matches only once the device clock passes T + 20000.
		long currentTime = (new Date()).getTime() - latestOffset;
		long playoutItemExpiryInterval = 0;

		for (int idx = 0; idx < playoutItems.size(); idx++)
		{
			// Let's get the playout item
			PlayoutItem currentItem = (PlayoutItem) playoutItems.get(idx);

			if (currentItem == null)
				return;

			// Example: now 100000, sorted times 160000, 130000 and 90000, each lasting 30000. The
			// first two are future; the third spans 90000 to 120000 and matches, so the next check
			// comes 20000 ms later.
			final long endTime = currentItem.time + currentItem.duration;
			// Is current time within start time and end time for this item?
			if (currentTime > currentItem.time && currentTime < endTime)
			{
				// It is
				// Only notify the observers if this is different from the current playout item
				if (currentPlayoutItem == null || (!(currentPlayoutItem == currentItem) && !currentPlayoutItem.name.equals(currentItem.name)))
				{
					currentPlayoutItem = currentItem;
					setChanged();
					notifyObservers(currentPlayoutItem);
				}
			}
			else
			{
				// Because the list is newest first, each later future item overwrites this value,
				// leaving the earliest future start seen before the match.
				if (currentTime < currentItem.time)
					soonestFutureStartTime = currentItem.time;

				continue;
			}

			// The next check comes at whichever is first: the end of this item or the start of the
			// next.
			if (soonestFutureStartTime != -1 && soonestFutureStartTime < endTime)
				playoutItemExpiryInterval = soonestFutureStartTime - currentTime;
			else
				playoutItemExpiryInterval = endTime - currentTime;

			if (update)
			{
				// Removing first keeps at most one playout check pending.
				handler.removeCallbacks(checkPlayoutListTask);
				if (!ignoreDuration)
				{
					Log.d(TAG, "1. Next Playout item update in " + playoutItemExpiryInterval + "msecs");
					handler.postDelayed(checkPlayoutListTask, playoutItemExpiryInterval);
				}
				else
				{
					Log.d(TAG, "1. Ignoring playout item duration. Next Playout item update in " + DEFAULT_UPDATE_INTERVAL + "msecs");
					handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
				}
			}
			else
			{
				setChanged();
				notifyObservers(null);
			}
			return;
		}

		// No matching playout items have been found

		// Is the current item not the default item?
		if (currentPlayoutItem != defaultPlayoutItem)
		{
			Log.d(TAG, "Current playout item == <Default>");
			// It isn't
			currentPlayoutItem = defaultPlayoutItem;
			setChanged();
			notifyObservers(currentPlayoutItem);
		}

		// When should we try next to see if there are matching items?
		if (soonestFutureStartTime != -1)
			playoutItemExpiryInterval = soonestFutureStartTime - currentTime;
		else
			playoutItemExpiryInterval = DEFAULT_UPDATE_INTERVAL;

		if (update)
		{
			handler.removeCallbacks(checkPlayoutListTask);
			if (!ignoreDuration)
			{
				Log.d(TAG, "2. Next Playout item update in " + playoutItemExpiryInterval + "msecs");
				handler.postDelayed(checkPlayoutListTask, playoutItemExpiryInterval);
			}
			else
			{
				Log.d(TAG, "2. Ignoring playout item duration. Next Playout item update in " + DEFAULT_UPDATE_INTERVAL + "msecs");
				handler.postDelayed(checkPlayoutListTask, DEFAULT_UPDATE_INTERVAL);
			}
		}
		else
		{
			setChanged();
			notifyObservers(null);
		}
	}

	/**
	 * Uses the same matching and scheduling as processPlayoutItems, on the EPG list and its own
	 * task.
	 */
	public synchronized void processEPGItems()
	{
		long soonestFutureStartTime = -1;
		long currentTime = (new Date()).getTime() - latestOffset;
		long epgItemExpiryInterval = 0;

		for (int idx = 0; idx < epgItems.size(); idx++)
		{
			// Let's get the epg item
			EPGItem currentItem = (EPGItem) epgItems.get(idx);

			if (currentItem == null)
				return;

			final long endTime = currentItem.time + currentItem.duration;

			// Is current time within start time and end time for this item?
			if (currentTime > currentItem.time && currentTime < endTime)
			{
				// It is
				// Only notify the observers if this is different from the current epg item
				if (currentEPGItem == null || (!(currentEPGItem == currentItem) && !currentEPGItem.name.equals(currentItem.name)))
				{
					currentEPGItem = currentItem;
					setChanged();
					notifyObservers(currentEPGItem);
				}
			}
			else
			{
				if (currentTime < currentItem.time)
					soonestFutureStartTime = currentItem.time;

				continue;
			}

			if (soonestFutureStartTime != -1 && soonestFutureStartTime < endTime)
				epgItemExpiryInterval = soonestFutureStartTime - currentTime;
			else
				epgItemExpiryInterval = endTime - currentTime;

			if (update)
			{
				handler.removeCallbacks(checkEPGListTask);
				if (!ignoreDuration)
				{
					handler.postDelayed(checkEPGListTask, epgItemExpiryInterval);
				}
				else
				{
					handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
				}
			}
			else
			{
				setChanged();
				notifyObservers(null);
			}

			return;
		}

		// No matching epg items have been found

		// Is the current item not the default item?
		if (currentEPGItem != defaultEPGItem)
		{
			// It isn't
			currentEPGItem = defaultEPGItem;
			setChanged();
			notifyObservers(currentEPGItem);
		}

		// When should we try next to see if there are matching items?
		if (soonestFutureStartTime != -1)
		{
			epgItemExpiryInterval = soonestFutureStartTime - currentTime;
		}
		else
		{
			// When no future EPG item is known, polls every 1000 ms instead of
			// DEFAULT_UPDATE_INTERVAL.
			epgItemExpiryInterval = 1000;
		}

		if (update)
		{
			handler.removeCallbacks(checkEPGListTask);
			if (!ignoreDuration)
			{
				handler.postDelayed(checkEPGListTask, epgItemExpiryInterval);
			}
			else
			{
				handler.postDelayed(checkEPGListTask, DEFAULT_UPDATE_INTERVAL);
			}
		}
		else
		{
			setChanged();
			notifyObservers(null);
		}
	}

	public synchronized void updateLists()
	{
		// httpServerOffset comes from Feed. This is the only place the offset used for matching
		// changes.
		latestOffset = streamDelay + bufferTime + httpServerOffset + feedDelay;

		// Sort the playout items array
		if (playoutDataEnabled)
		{
			Collections.sort(playoutItems, new Comparator<PlayoutFeedItem>()
			{
				public int compare(PlayoutFeedItem item1, PlayoutFeedItem item2)
				{
					// Orders later start times first.
					return (int) (item2.time - item1.time);
				}
			});
			if (playoutItems != null)
			{
				for (PlayoutFeedItem item : playoutItems)
				{

				}
			}
		}

		// Sort the EPG items array
		if (epgDataEnabled)
		{
			Collections.sort(epgItems, new Comparator<PlayoutFeedItem>()
			{
				public int compare(PlayoutFeedItem item1, PlayoutFeedItem item2)
				{
					return (int) (item2.time - item1.time);
				}
			});
		}

		// Update the current playout and epg item
		processLists();
	}

	/**
	 * Only enabled lists are processed.
	 */
	public void processLists()
	{
		if (playoutDataEnabled)
			processPlayoutItems();
		if (epgDataEnabled)
			processEPGItems();
	}

	public EPGItem getCurrentEPGItem()
	{
		return currentEPGItem;
	}

	/**
	 * Returns null until an epgDataNext element with an epgItem has been parsed.
	 */
	public String getEpgItemNextAttribute(String attribute)
	{
		return epgItemNext != null ? epgItemNext.getAttribute(attribute) : null;
	}

	public PlayoutItem getCurrentPlayoutItem()
	{
		return currentPlayoutItem;
	}

	/**
	 * Builds the fallback items from station options. The EPG name tries defaultNowEpgTitle, then
	 * defaultEpgName, then the empty string. The current items are set to the defaults so that a
	 * pass with no match does not notify, and both lists are emptied.
	 */
	public void initDefaultItems(Stations stations, int stationIdx)
	{
		defaultEPGItem = new EPGItem(id);
		defaultPlayoutItem = new PlayoutItem(id);
		defaultPlayoutItem.type = "";
		defaultPlayoutItem.time = 0;
		defaultPlayoutItem.imageUrl = stations.getOption(stationIdx, "defaultNowPlayingImageUrl");
		defaultPlayoutItem.duration = 0;
		defaultPlayoutItem.artist = "";
		defaultPlayoutItem.buyUrl1 = "";
		defaultPlayoutItem.album = "";
		defaultPlayoutItem.name = stations.getOption(stationIdx, "defaultNowPlayingTitle");

		if (defaultPlayoutItem.name == null)
			defaultPlayoutItem.name = "";

		defaultEPGItem.name = stations.getOption(stationIdx, "defaultNowEpgTitle");

		if (defaultEPGItem.name == null)
		{
			defaultEPGItem.name = stations.getOption(stationIdx, "defaultEpgName");
			if (defaultEPGItem.name == null)
				defaultEPGItem.name = "";
		}

		defaultEPGItem.description = stations.getOption(stationIdx, "defaultNowEpgSubtitle");
		if (defaultEPGItem.description == null)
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
	 * After this the current items are null, so the next pass notifies either a match or the
	 * default. No check runs again until a process method is called directly.
	 */
	public void clean()
	{
		currentPlayoutItem = null;
		currentEPGItem = null;

		if (epgItems != null)
			epgItems.clear();
		if (playoutItems != null)
			playoutItems.clear();

		handler.removeCallbacks(checkPlayoutListTask);
		handler.removeCallbacks(checkEPGListTask);
	}

	/**
	 * Reads the name and value attributes of each customField child under the first customFields
	 * child. Entries missing either attribute are skipped, and later duplicates overwrite earlier
	 * ones. The table is empty when no customFields child exists.
	 */
	public Hashtable<String, String> parseCustomFieldsNode(Node node)
	{
		Hashtable<String, String> customFieldList = new Hashtable<String, String>();

		Node customFieldsNode = findSubNode(CUSTOM_FIELDS_TAG, node);
		if (customFieldsNode != null)
		{
			NodeList customFieldNodes = customFieldsNode.getChildNodes();
			int noOfCustomFields = customFieldNodes.getLength(), customFieldIdx = 0;

			for (; customFieldIdx < noOfCustomFields; customFieldIdx++)
			{
				Node currentNode = customFieldNodes.item(customFieldIdx);
				if (currentNode.getNodeName().equals(CUSTOM_FIELD_TAG))
				{
					NamedNodeMap attributes = currentNode.getAttributes();
					String name = null, value = null;
					for (int i = 0; i < attributes.getLength(); i++)
					{
						Attr attribute = (Attr) attributes.item(i);
						if (attribute.getNodeName().equals("name"))
							name = attribute.getNodeValue();
						else if (attribute.getNodeName().equals("value"))
							value = attribute.getNodeValue();
					}
					if (name != null && value != null)
					{
						customFieldList.put(name, value);
					}
				}
			}
		}

		return customFieldList;
	}

	/**
	 * Returns the first direct element child whose name matches exactly, case-sensitive, or null
	 * for a non-element node or when no child matches.
	 */
	public Node findSubNode(String name, Node node)
	{
		if (node.getNodeType() == Node.ELEMENT_NODE && node.hasChildNodes())
		{
			NodeList list = node.getChildNodes();
			Node subnode = null;
			for (int i = 0; i < list.getLength(); i++)
			{
				subnode = list.item(i);
				if (subnode.getNodeType() == Node.ELEMENT_NODE && subnode.getNodeName().equals(name))
				{
					return subnode;
				}
			}
		}
		return null;
	}

	/**
	 * Posted by processPlayoutItems, which posts it again on each run while update is on.
	 */
	private Runnable checkPlayoutListTask = new Runnable()
	{
		public void run()
		{
			processPlayoutItems();
		}
	};

	private Runnable checkEPGListTask = new Runnable()
	{
		public void run()
		{
			processEPGItems();
		}
	};

}
