/*
 * Extends PlayoutFeedItem with a description and an image URL. populate runs the base populate,
 * then overwrites name and sets both fields from the element's attributes; absent attributes give
 * empty strings.
 */
package com.bratebex.absolutelistenbase.data;

import java.util.Hashtable;

import org.w3c.dom.Element;

public class EPGItem extends PlayoutFeedItem {

	private Hashtable<String,String> data;
	public String description, imageUrl;
	
	public EPGItem () {
		super(0);
	}
	
	public EPGItem (int id) {
		super(id);
	}
	
	public void populate (Element epgItemElement) {
		super.populate(epgItemElement);
		
		name = epgItemElement.getAttribute("name");
		description = epgItemElement.getAttribute("description");
		imageUrl = epgItemElement.getAttribute("imageUrl");
	}
}
