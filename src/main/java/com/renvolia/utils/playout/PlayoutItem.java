/*
 * A played item of the playout feed, filled from one XML element: populate runs the superclass
 * populate first, then copies the element's attributes into the public fields, the title going
 * into the inherited name.
 */
package com.renvolia.utils.playout;

import org.w3c.dom.Element;

public class PlayoutItem extends PlayoutFeedItem
{
	public String type;

	public String artist;
	public String album;
	public String buyUrl1;
	public String imageUrl;

	public PlayoutItem()
	{
		super(0);
	}

	public PlayoutItem(int id)
	{
		super(id);
	}

	/**
	 * name comes from the "title" attribute; the feed drops items without one.
	 */
	@Override
	public void populate(Element playoutItemElement)
	{
		// Runs first so that any name the superclass populate set is replaced by the title below.
		super.populate(playoutItemElement);
		type = playoutItemElement.getAttribute("type");
		name = playoutItemElement.getAttribute("title");
		artist = playoutItemElement.getAttribute("artist");
		buyUrl1 = playoutItemElement.getAttribute("buyUrl1");
		album = playoutItemElement.getAttribute("album");
		imageUrl = playoutItemElement.getAttribute("imageUrl");
	}
}
