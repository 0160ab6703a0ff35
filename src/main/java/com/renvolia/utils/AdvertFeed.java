package com.renvolia.utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Loads advert items from XML on a background thread and re-notifies its own observers whenever
 * any item changes, i.e. when an item's image finishes loading.
 */
public class AdvertFeed extends Observable implements Observer {

	private static final String TAG = AdvertFeed.class.getSimpleName();
	private static final String ADVERT_ITEM_TAG = "advertItem";
	
	private AdvertItem[] adverts = null;
	private URL url = null;
	/**
	 * Reference to the feed for use inside the anonymous Runnable, where "this" means the
	 * Runnable.
	 */
	private AdvertFeed theFeed = this;
	
	public void init(String feedURL) {
		
		// get url, exit if cannot
		try {
			this.url = new URL(feedURL);	
		}
		catch(MalformedURLException e) {
			// A malformed URL leaves adverts null and starts no thread, so observers never hear
			// anything.
			return;
		}
		
		// create run object
		Runnable r = new Runnable() {
			public void run() {
				// get document builder
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// create a document builder and open a connection stream
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document dom = builder.parse(url.openStream());
					
					// we need to get the list of all adverts within the XML
					NodeList advertsNodes = dom.getDocumentElement().getElementsByTagName(ADVERT_ITEM_TAG);
					
					// initialise adverts array
					int noOfAdverts = advertsNodes.getLength();
					// One slot per advertItem element found anywhere under the root, kept in
					// document order.
					adverts = new AdvertItem[noOfAdverts];
					
					// loop through the nodes and add to our local list
					for (int advertIdx = 0; advertIdx < noOfAdverts; advertIdx++) {
						
						// get advert node and create advert object
						Node advertNode = advertsNodes.item(advertIdx);
						AdvertItem advert = new AdvertItem();
						// The observer must be attached before setImageUrl starts the image thread
						// below, or that item's load notification could be missed.
						advert.addObserver(theFeed);
						adverts[advertIdx] = advert;
						
						// read attributes for this node
						NamedNodeMap attributes = advertNode.getAttributes();
						
						// Unknown attributes are ignored; an attribute that is absent leaves the
						// matching field null.
						for (int i=0; i<attributes.getLength(); i++) {
							// get the attribute
							Attr attribute = (Attr)attributes.item(i);
							// check the attributes name
							if (attribute.getNodeName().equals("title")) {
								// add advert title
								advert.setTitle(attribute.getNodeValue());
							}
							else if (attribute.getNodeName().equals("uri")) {
								// add advert image url
								advert.setImageUrl(attribute.getNodeValue());
							}
							else if (attribute.getNodeName().equals("link")) {
								// add advert link url
								advert.setLinkUrl(attribute.getNodeValue());
							}
						}
					}
				}
				catch (Exception e) { }
			}
		};
		// launch
		new Thread(r).start();
	}
	
	// Get the current advert
	public AdvertItem getCurrentAdvert() {
		AdvertItem advert = null;
		// Only the first advert is ever returned; null until the feed thread has parsed at least
		// one item.
		if (this.adverts!=null && this.adverts.length>0) {
			// get first advert
			advert = this.adverts[0];
		}
		return advert;
	}
	
	/**
	 * Items stay in the array; detaching observers means later image loads no longer reach this
	 * feed.
	 */
	public void clean() {
		if (this.adverts!=null) {
			for (int idx=0; idx<this.adverts.length; idx++) {
				// slots the feed thread has not filled yet are still null
				if (this.adverts[idx] == null) continue;
				// clean the adverts and delete observers
				this.adverts[idx].clean();
				this.adverts[idx].deleteObservers();
			}
		}
	}

	@Override
	public void update(Observable arg0, Object arg1) {
		// update the advert feed (not very specific, but we can do it)
		this.setChanged();
		// The argument is always the feed itself, not the item that changed.
		this.notifyObservers(this);
	}

	
}
