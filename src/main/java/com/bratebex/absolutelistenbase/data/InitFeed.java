/*
 * Parses the init XML response into stations, images, settings, ad call settings, a user ID and
 * toast or popup messages, all kept in public fields, and offers lookups over the station list.
 * parseData walks the root's direct children by name, without regard to case, and hands station,
 * image, settings and adcall nodes to their item classes. It then marks the feed changed and
 * passes the station list to observers. A root named error sets the error flag, but its children
 * are still parsed the same way.
 */
package com.bratebex.absolutelistenbase.data;

import com.renvolia.utils.Feed;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class InitFeed extends Feed {
	private static final String TAG = InitFeed.class.getSimpleName();
	
	private static final String USER_ID_ITEM_TAG = "userID", STATIONS_ITEM_TAG = "stations", STATION_ITEM_TAG = "station", SETTINGS_ITEM_TAG = "settings", POPUP_MESSAGE_ITEM_TAG = "popupMessage", IMAGES_ITEM_TAG = "images", IMAGE_ITEM_TAG = "image", PODCASTS_ITEM_TAG = "podcasts", AD_CALL_ITEM_TAG = "adcall";
	
	public ArrayList<StationItem> stationItems;
	public ArrayList<ImageItem> imageItems;
	public SettingsItem settingsItem;
	public AdCallItem adCallItem;
	
	public int userId = -1;
	public String toastMessage;
	public String popupMessage;
	public String popupMessageId;
	public boolean error = false;
	
	public InitFeed() {}
	
	@Override
	public void parseData(InputSource src) {
		try {
			Document dom = builder.parse(src);
			Element root = dom.getDocumentElement();
			
			// Is error?
			if (root.getNodeName().equalsIgnoreCase("error")) error = true;
			else error = false;

			// Does have message?
			if (root.hasAttribute("message")) toastMessage = root.getAttribute("message");
			
			// OK to parse xml
			NodeList nodes = root.getChildNodes();
		
			// Loop child nodes
			for (int itemIdx = 0; itemIdx < nodes.getLength(); itemIdx++) {
				// A field is assigned only when its tag appears. On a reused feed, a section
				// missing from a later response keeps the earlier value, and that includes
				// toastMessage.
				Node node = nodes.item(itemIdx);
				if (node.getNodeName().equalsIgnoreCase(STATIONS_ITEM_TAG)) {
					// Load and create station nodes data
					NodeList stationNodes = node.getChildNodes();
					// A new list is made for each stations tag, so a second stations tag replaces
					// the first instead of adding to it.
					stationItems = new ArrayList<StationItem>();
					for (int stationItemIdx = 0; stationItemIdx < stationNodes.getLength(); stationItemIdx++) {
						Node stationNode = stationNodes.item(stationItemIdx);
						// Children with other names, such as whitespace text nodes named #text,
						// are skipped.
						if (stationNode.getNodeName().equalsIgnoreCase(STATION_ITEM_TAG)) {
							StationItem stationItem = new StationItem();
							stationItem.populate(stationNode);
							stationItems.add(stationItem); 
						}
					}
				} else if (node.getNodeName().equalsIgnoreCase(IMAGES_ITEM_TAG)) {
					// Load and create image nodes data
					NodeList imageNodes = node.getChildNodes();
					imageItems = new ArrayList<ImageItem>();
					for (int imageItemIdx = 0; imageItemIdx < imageNodes.getLength(); imageItemIdx++) {
						Node imageNode = imageNodes.item(imageItemIdx);
						if (imageNode.getNodeName().equalsIgnoreCase(IMAGE_ITEM_TAG)) {
							ImageItem imageItem = new ImageItem();
							imageItem.populate(imageNode);
							imageItems.add(imageItem); 
						}
					}
				} else if (node.getNodeName().equalsIgnoreCase(POPUP_MESSAGE_ITEM_TAG)) {
					// Load popup message 
					Element popupMessageElement = (Element) node;
					// The id is kept only when present. Without it, popupMessageId keeps any
					// earlier value.
					if (popupMessageElement.hasAttribute("id")) popupMessageId = popupMessageElement.getAttribute("id");
					popupMessage = "";
					NodeList messageNodes = node.getChildNodes();
					for (int idx = 0; idx < messageNodes.getLength(); idx++) {
						Node messageNode = messageNodes.item(idx);
						// Joins all child node values into a single message string.
						popupMessage += messageNode.getNodeValue();
					}
				} else if (node.getNodeName().equalsIgnoreCase(USER_ID_ITEM_TAG)) {
					String id = "";
					NodeList messageNodes = node.getChildNodes();
					for (int idx = 0; idx < messageNodes.getLength(); idx++) {
						Node messageNode = messageNodes.item(idx);
						id += messageNode.getNodeValue();
					}
					// Surrounding whitespace is ignored. An empty or non-numeric ID throws
					// NumberFormatException, which fails the load like any parse failure.
					userId = Integer.parseInt(id.trim());
				} else if (node.getNodeName().equalsIgnoreCase(SETTINGS_ITEM_TAG)) {
					// Load settings
					settingsItem = new SettingsItem();
					settingsItem.populate(node);
				} else if (node.getNodeName().equalsIgnoreCase(AD_CALL_ITEM_TAG)) {
					// Load ad call settings
					adCallItem = new AdCallItem();
					adCallItem.populate(node);
				}
			}
			// Notify data
			setChanged();
			// Observers receive the station list itself. It is null if neither this response nor
			// an earlier one had a stations tag.
			notifyObservers(stationItems);
		} catch (SAXException e) {
			// A failed parse is an error, and the feed retries or reports it to observers.
			error = true;
			throw new RuntimeException(e);
		} catch (IOException e) {
			error = true;
			throw new RuntimeException(e);
		}
	}
	
	// ----------------------------------------------------
	
	public StationItem[] getStations() {
		// Null until a stations tag has been parsed. Otherwise it is a new array over the same
		// station objects.
		StationItem[] stations = null;
		if (stationItems != null) {
			stations = new StationItem[stationItems.size()];
			stationItems.toArray(stations);
		}
		return stations;
	}
	
	/**
	 * Finds the last station whose id matches without regard to case, steps back one place and
	 * wraps to the end. An unknown id counts as index 0, so it yields the last station. For
	 * example, with three stations and the first one's id, index 0 becomes -1 and wraps to 2.
	 */
	public String getPreviousStationId(String id) {
		if (stationItems != null) {
			int stationIdx = 0;
			for (int idx = 0; idx < stationItems.size(); idx++) {
				StationItem item = stationItems.get(idx);
				if (item.getAttribute("id").equalsIgnoreCase(id)) stationIdx = idx;
			}
			stationIdx--;
			if (stationIdx == -1) stationIdx = stationItems.size() - 1;
			String previousId = stationItems.get(stationIdx).getAttribute("id");
			return previousId;
		}
		return null;
	}
	
	/**
	 * Searches the same way but steps forward, so index size - 1 wraps to 0. An unknown id counts
	 * as index 0, so it yields the second station, or the first when there is only one.
	 */
	public String getNextStationId(String id) {
		if (stationItems != null) {
			int stationIdx = 0;
			for (int idx = 0; idx < stationItems.size(); idx++) {
				StationItem item = stationItems.get(idx);
				if (item.getAttribute("id").equalsIgnoreCase(id)) stationIdx = idx;
			}
			stationIdx++;
			if (stationIdx == stationItems.size()) stationIdx = 0;
			String nextId = stationItems.get(stationIdx).getAttribute("id");
			return nextId;
		}
		return null;
	}
	
	/**
	 * Returns the first match, while the two helpers above keep the last one. An unknown id and an
	 * unparsed list both give 0, which looks the same as a match at index 0.
	 */
	public int getCurrentStationIdx(String id) {
		if (stationItems != null) {
			int idx;
			for (idx = 0; idx < stationItems.size(); idx++) {
				StationItem item = stationItems.get(idx);
				if (item.getAttribute("id").equalsIgnoreCase(id)) return idx;
			}
		}
		return 0;
	}
	
	/**
	 * Returns the last matching station, or null when none matches or no stations were parsed.
	 */
	public StationItem getStation(String id) {
		if (stationItems != null) {
			StationItem retItem = null;
			for (int idx = 0; idx < stationItems.size(); idx++) {
				StationItem item = stationItems.get(idx);
				if (item.getAttribute("id").equalsIgnoreCase(id)) retItem = item;
			}
			return retItem;
		}
		return null;
	}
	
	public StationItem getStation(int idx) {
		// An index equal to or above the list size gives null.
		if (idx < stationItems.size())  return stationItems.get(idx);
		return null;
	}
	
	// ----------------------------------------------------
	
	public String getPopupMessage() {
		return popupMessage;
	}
	
	// ----------------------------------------------------
	
	public ImageItem[] getImages() {
		// Like getStations, this is null until an images tag has been parsed.
		ImageItem[] images = null;
		if (imageItems != null) {
			images = new ImageItem[imageItems.size()];
			imageItems.toArray(images);
		}
		return images;
	}
}
