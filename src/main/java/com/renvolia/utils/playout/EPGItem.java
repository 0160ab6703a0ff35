package com.renvolia.utils.playout;

import org.w3c.dom.Element;

public class EPGItem extends PlayoutFeedItem
{
	public String description, imageUrl;

	public EPGItem()
	{
		super(0);
	}

	public EPGItem(int id)
	{
		super(id);
	}

	/**
	 * name comes from the "name" attribute; the feed drops items without one.
	 */
	@Override
	public void populate(Element epgItemElement)
	{
		super.populate(epgItemElement);
		name = epgItemElement.getAttribute("name");
		description = epgItemElement.getAttribute("description");
		imageUrl = epgItemElement.getAttribute("imageUrl");
	}
}
