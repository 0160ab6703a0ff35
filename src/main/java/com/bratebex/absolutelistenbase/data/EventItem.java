/*
 * Holds one event read from an element. populate takes the element name as the type, reads an
 * optional integer timestamp attribute, and collects the text of html, pasthtml, social,
 * pastsocial and fullscreenhtml children, matched case-insensitively. Each text field joins the
 * values of that child's nodes and stays "" when empty; a repeated tag replaces the earlier text.
 * A node that is not an element leaves every field at its default.
 */
package com.bratebex.absolutelistenbase.data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EventItem {

	private static final String TAG = EventItem.class.getSimpleName();
	
	private static final String HTML_TAG = "html";
	
	private static final String PAST_HTML_TAG = "pasthtml";
	
	private static final String SOCIAL_TAG = "social";
	
	private static final String PAST_SOCIAL_TAG = "pastsocial";
	
	private static final String FULL_SCREEN_HTML_TAG = "fullscreenhtml";


	public String type = null;
	public String html = null;
	public String pasthtml = null;
	public String fullscreenhtml = null;
	public String social = null;
	public String pastSocial = null;
	public int timestamp = 0;

	public boolean past = false;
	
	public void populate (Node eventNode) {
		
		if (eventNode.getNodeType() == Element.ELEMENT_NODE) {

			Element eventElement = (Element)eventNode;
			
			// The name keeps its case as written; EventFeed compares it case-insensitively.
			type = eventNode.getNodeName();
			
			if (eventElement.hasAttribute("timestamp")) {
				// The attribute must be a decimal int. Otherwise parseInt throws
				// NumberFormatException out of populate before any child text is read.
				timestamp = Integer.parseInt(eventElement.getAttribute("timestamp"));

			}

			NodeList level1Nodes = eventNode.getChildNodes();
			for (int level1ItemIdx=0;level1ItemIdx<level1Nodes.getLength();level1ItemIdx++) {
				if (level1Nodes.item(level1ItemIdx).getNodeType() == Element.ELEMENT_NODE) {
					
					Element level1Element = (Element)level1Nodes.item(level1ItemIdx);
					
					if (level1Element.getNodeName().equalsIgnoreCase(HTML_TAG)) {

						// Cleared before appending, so a repeated html tag replaces the earlier
						// text. Unlike AdCallItem, an empty result stays "" rather than null.
						html = "";
						NodeList htmlNodes = level1Element.getChildNodes();

						for (int idx=0;idx<htmlNodes.getLength();idx++) {
							Node htmlNode = htmlNodes.item(idx);
							html += htmlNode.getNodeValue();
						}
						
					} else if (level1Element.getNodeName().equalsIgnoreCase(PAST_HTML_TAG)) {

						pasthtml = "";
						NodeList htmlNodes = level1Element.getChildNodes();

						for (int idx=0;idx<htmlNodes.getLength();idx++) {
							Node htmlNode = htmlNodes.item(idx);
							pasthtml += htmlNode.getNodeValue();
						}
					} else if (level1Element.getNodeName().equalsIgnoreCase(SOCIAL_TAG)) {

						social = "";
						NodeList htmlNodes = level1Element.getChildNodes();

						for (int idx=0;idx<htmlNodes.getLength();idx++) {
							Node htmlNode = htmlNodes.item(idx);
							social += htmlNode.getNodeValue();
						}
					} else if (level1Element.getNodeName().equalsIgnoreCase(PAST_SOCIAL_TAG)) {

						pastSocial = "";
						NodeList htmlNodes = level1Element.getChildNodes();

						for (int idx=0;idx<htmlNodes.getLength();idx++) {
							Node htmlNode = htmlNodes.item(idx);
							pastSocial += htmlNode.getNodeValue();
						}
					} else if (level1Element.getNodeName().equalsIgnoreCase(FULL_SCREEN_HTML_TAG)) {

						fullscreenhtml = "";
						NodeList htmlNodes = level1Element.getChildNodes();

						for (int idx=0;idx<htmlNodes.getLength();idx++) {
							Node htmlNode = htmlNodes.item(idx);
							fullscreenhtml += htmlNode.getNodeValue();
						}
					}
				}
			}
		}
		
	}
}
