/*
 * Parses an XML feed with the builder from Feed. For each direct "channel" child of the root, each
 * direct "item" child becomes a PodcastItem filled by populate. On success observers receive this
 * feed; a SAX or IO error is only logged, and nothing is sent.
 */
package com.renvolia.utils;

import android.util.Log;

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

	private static final String CHANNEL_ITEM_TAG = "channel";
	private static final String ITEM_TAG = "item";

	/**
	 * Null until a parse gets past builder.parse; replaced on each such call.
	 */
	ArrayList<PodcastItem> items;

	public void parseData(InputSource data) {

		Log.d(TAG, "parseData()");

		try {

			// If this throws, items keeps its previous list.
			Document dom = builder.parse(data);
			Element root = dom.getDocumentElement();
			NodeList channelNodes = root.getChildNodes();

			items = new ArrayList<PodcastItem>();
			for (int i = 0; i < channelNodes.getLength(); i++) {
				Node channelNode = channelNodes.item(i);
				// Names match case-insensitively, and only direct children are checked, so text
				// nodes and deeper "item" elements are skipped.
				if (channelNode.getNodeName().equalsIgnoreCase(CHANNEL_ITEM_TAG)) {
					NodeList itemNodes = channelNode.getChildNodes();
					for (int itemIdx = 0; itemIdx < itemNodes.getLength(); itemIdx++) {
						Node itemNode = itemNodes.item(itemIdx);
						if (itemNode.getNodeName().equalsIgnoreCase(ITEM_TAG)) {
							PodcastItem podcastItem = new PodcastItem();
							podcastItem.populate(itemNode);
							items.add(podcastItem);
						}
					}
				}
			}

			Log.d(TAG, "No. of Podcasts: " + items.size());

			// Observers are called on the thread that called parseData.
			setChanged();
			notifyObservers(PodcastFeed.this);

		} catch (SAXException e) {
			// handle SAXException
			Log.e(TAG, e.getMessage());
		} catch (IOException ioe) {
			// handle IOException
			Log.e(TAG, ioe.getMessage());
		}

	}

	public PodcastItem[] getItems() {

		// Null before any successful parse; otherwise a new array in list order.
		PodcastItem[] podcasts = null;

		if (items != null) {
			podcasts = new PodcastItem[items.size()];
			items.toArray(podcasts);
		}

		return podcasts;

	}

	public int getTotal() {
		
		// 0 before any successful parse.
		return items == null ? 0 : items.size();
		
	}

}
