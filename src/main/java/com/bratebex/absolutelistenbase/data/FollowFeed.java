/*
 * Parses a follow XML document into FollowItem objects, one for each element child of the root,
 * and exposes them as an array. parseData uses the inherited builder to build a DOM, fills the
 * package-visible followItems list, then marks the feed changed and passes itself to observers, so
 * observers read the results through getItems. SAX and IO failures are logged and rethrown as
 * unchecked exceptions.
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

public class FollowFeed extends Feed {
	private static final String TAG = FollowFeed.class.getSimpleName();
	
	ArrayList<FollowItem> followItems;
	
	public FollowFeed() {}

	@Override
	public void parseData(InputSource src) {
		Log.d(TAG, "parseData()");
		try {
			Document dom = builder.parse(src);
				
			Element root = dom.getDocumentElement();
			NodeList nodes = root.getChildNodes();
			// Each successful parse replaces the whole list. If parsing fails, the old list stays
			// and the load fails, so the feed retries or reports it to observers.
			followItems = new ArrayList<FollowItem>();	
			for (int itemIdx = 0; itemIdx < nodes.getLength(); itemIdx++) {
				Node node = nodes.item(itemIdx);
				// Only element children become items, so whitespace text between items is skipped.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					FollowItem followItem = new FollowItem();
					followItem.populate(node);
					followItems.add(followItem);
				}
			}
			
			// Notify items
			setChanged();
			notifyObservers(this);
		} catch (SAXException e) {
			Log.e(TAG, e.getMessage());
			throw new RuntimeException(e);
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns null until a parse has succeeded. After that it returns a new array that holds the
	 * same item objects, so an empty root gives an empty array rather than null.
	 */
	public FollowItem[] getItems() {
		FollowItem[] follow = null;
		if (followItems != null) {
			follow = new FollowItem[followItems.size()];
			followItems.toArray(follow);
		}
		return follow;
	}
}
