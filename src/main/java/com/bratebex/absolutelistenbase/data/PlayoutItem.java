/*
 * Adds music fields to a feed entry, read from the element's attributes after the base populate
 * has set time, duration and status.
 */
package com.bratebex.absolutelistenbase.data;

import org.w3c.dom.Element;

public class PlayoutItem extends PlayoutFeedItem {
	
	public String type;
	
	public String artist;
	public String album;
	public String buyUrl1;
	public String imageUrl;
	
	public PlayoutItem() {
		super(0);
	}
	
	public PlayoutItem(int id) {
		super(id);
	}

	@Override
	public void populate(Element playoutItemElement) {
		super.populate(playoutItemElement);
		type = playoutItemElement.getAttribute("type");
		// Because addItem rejects empty names, an entry without a title attribute is dropped.
		name = playoutItemElement.getAttribute("title");			// Different naming convention in the XML file
		artist = playoutItemElement.getAttribute("artist");
		buyUrl1 = playoutItemElement.getAttribute("buyUrl1");
		album = playoutItemElement.getAttribute("album");
		imageUrl = playoutItemElement.getAttribute("imageUrl");
	}

}
