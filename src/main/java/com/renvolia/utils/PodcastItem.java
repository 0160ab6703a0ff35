/*
 * Fills its public fields from the element children of one RSS item node, matching tag names
 * without regard to case. A node that is not an element leaves every field null. Unknown children
 * are ignored, and a tag that appears twice keeps its last value.
 */
package com.renvolia.utils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One episode of an RSS podcast, from an &lt;item&gt;: title, link, description, pubDate, guid
 * and the url of its &lt;enclosure&gt;.
 */
public class PodcastItem
{
	private static final String TITLE_TAG = "title";
	private static final String LINK_TAG = "link";
	private static final String DESCRIPTION_TAG = "description";
	private static final String PUB_DATE_TAG = "pubDate";
	private static final String GUID_TAG = "guid";
	private static final String ENCLOSURE_TAG = "enclosure";

	public String title = null;
	public String link = null;
	public String description = null;
	public String pubDate = null;
	public String guid = null;
	public String enclosureUrl = null;

	public void populate(Node itemNode) {
		if (itemNode.getNodeType() != Node.ELEMENT_NODE)
			return;

		NodeList nodes = itemNode.getChildNodes();
		for (int idx = 0; idx < nodes.getLength(); idx++) {
			// Whitespace text and comments between the child tags are skipped here.
			if (nodes.item(idx).getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element element = (Element) nodes.item(idx);
			String name = element.getNodeName();
			// The full node name is compared, so a prefixed name such as one with a namespace
			// prefix before title does not match.
			if (name.equalsIgnoreCase(TITLE_TAG))
				title = element.getTextContent();
			else if (name.equalsIgnoreCase(LINK_TAG))
				link = element.getTextContent();
			else if (name.equalsIgnoreCase(DESCRIPTION_TAG))
				description = element.getTextContent();
			else if (name.equalsIgnoreCase(PUB_DATE_TAG))
				pubDate = element.getTextContent();
			else if (name.equalsIgnoreCase(GUID_TAG))
				guid = element.getTextContent();
			else if (name.equalsIgnoreCase(ENCLOSURE_TAG) && element.hasAttribute("url"))
				enclosureUrl = element.getAttribute("url");
		}
	}
}
