/*
 * Parses one page of a channel's podcast list, kept as a single list of items. The list is rebuilt
 * on each successful parse and read back through getItems. Alongside the items it records the
 * channel id, a favourite flag and whether more pages can be fetched. Observers are notified only
 * when the root element is channel.
 */
package com.bratebex.absolutelistenbase.data;

import android.util.Log;

import com.renvolia.utils.Feed;

import java.io.IOException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PodcastFeed extends Feed {

	private static final String TAG = PodcastFeed.class.getSimpleName();
	
	private static final String CHANNEL_ITEM_TAG = "channel";		// Podcast channel details
	private static final String PODCAST_ITEM_TAG = "podcast";		// Individual podcast item
	
	ArrayList<PodcastItem> items;
	
	private int id;						// Podcast channel id 
	public boolean favourite = false;	// Indicates if channel is in user's favourites
	private boolean morePagesAvailable = false;

	@Override
	public void parseData(InputSource inputSource) {
		Log.d(TAG, "parseData()");
		try {
			Document dom = builder.parse(inputSource);		// parse XML file
			Element docElement = dom.getDocumentElement();	// get the main element (channel)
			// Any other root element changes nothing and notifies no one, so the earlier items and
			// flags stay in place.
			if (docElement.getNodeName().equalsIgnoreCase(CHANNEL_ITEM_TAG)){
				
				// Find the attributes
				if (docElement.hasAttribute("id")){
					id = Integer.parseInt(docElement.getAttribute("id"));
				}
				if (docElement.hasAttribute("morePagesAvailable")){
					// Only "yes", in any letter case, gives true. If the attribute is absent, the
					// value from an earlier parse is kept.
					morePagesAvailable = docElement.getAttribute("morePagesAvailable").equalsIgnoreCase("yes");
				}
				if (docElement.hasAttribute("favourite")){
					favourite = docElement.getAttribute("favourite").equalsIgnoreCase("yes");
				}
				
				NodeList nodes = docElement.getChildNodes();
				// A new list is built for each parse. A list obtained earlier from getItems still
				// holds the old page.
				items = new ArrayList<PodcastItem>();
				for (int itemIdx=0; itemIdx<nodes.getLength(); itemIdx++){
					Node node = nodes.item(itemIdx);
					// Whitespace text nodes are named "#text", so only podcast elements are turned
					// into items.
					if (node.getNodeName().equalsIgnoreCase(PODCAST_ITEM_TAG)){
						PodcastItem podcastItem = new PodcastItem();
						podcastItem.populate(node);
						items.add(podcastItem);
					}
				}
				
				// Tell the observers that the data is ready
				Log.d(TAG, "No. of podcasts: "+items.size());
				// setChanged comes first because Observable sends notifyObservers only when the
				// changed flag is set. The feed itself is passed as the argument.
				setChanged();
				notifyObservers(this);
			}
		} catch (SAXException se){
			// Parse and read errors are logged and rethrown unchecked, so observers are not
			// notified for a failed load.
			Log.e(TAG, se.getMessage());
			throw new RuntimeException(se);
		} catch (IOException ioe){
			Log.e(TAG, ioe.getMessage());
			throw new RuntimeException(ioe);
		}
	}
	
	/**
	 * Gets the podcasts
	 * @return ArrayList<PodcastItem> podcasts
	 */
	public ArrayList<PodcastItem> getItems(){
		// Returns the stored list itself, not a copy. Before any successful parse it returns an
		// empty list, so callers never receive null.
		if (items!=null)
			return items;
		return new ArrayList<PodcastItem>();
	}

	public boolean hasMorePagesAvailable(){
		return morePagesAvailable;
	}
}
