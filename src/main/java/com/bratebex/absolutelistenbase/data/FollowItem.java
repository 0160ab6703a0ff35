/*
 * Fills title, description and url from the same-named child elements of one follow element,
 * matching names without regard to case.
 */
package com.bratebex.absolutelistenbase.data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FollowItem {
	private static final String TAG = FollowItem.class.getSimpleName();
	
	private static final String TITLE_TAG = "title", DESCRIPTION_TAG = "description", URL_TAG = "url";
	
	public String title = null, description = null, url = null, imageUrl = null;
	
	public FollowItem() {
	}
	
	public void populate(Node followNode) {
		// A node that is not an element leaves every field untouched.
		if (followNode.getNodeType() == Node.ELEMENT_NODE) { // Found follow item
			
			NodeList level1Nodes = followNode.getChildNodes();
			
			// Loop data children
			for (int level1ItemIdx = 0; level1ItemIdx < level1Nodes.getLength(); level1ItemIdx++) {
				if (level1Nodes.item(level1ItemIdx).getNodeType() == Node.ELEMENT_NODE) {
					Element followItemElement = (Element) level1Nodes.item(level1ItemIdx);
					
					if (followItemElement.getNodeName().equalsIgnoreCase(TITLE_TAG)) {
						// Title
						title = "";
						NodeList infoNodes = followItemElement.getChildNodes();
						// Joins the values of all direct children, so text split across several
						// text or CDATA nodes becomes one string.
						for (int idx = 0; idx < infoNodes.getLength(); idx++) {
							Node node = infoNodes.item(idx);
							title += node.getNodeValue();
						}
					} else if (followItemElement.getNodeName().equalsIgnoreCase(DESCRIPTION_TAG)) {
						// Description
						description = "";
						NodeList infoNodes = followItemElement.getChildNodes();
						for (int idx = 0; idx < infoNodes.getLength(); idx++) {
							Node node = infoNodes.item(idx);
							description += node.getNodeValue();
						}
					} else if (followItemElement.getNodeName().equalsIgnoreCase(URL_TAG)) {
						// Url
						url = "";
						NodeList infoNodes = followItemElement.getChildNodes();
						for (int idx = 0; idx < infoNodes.getLength(); idx++) {
							Node node = infoNodes.item(idx);
							url += node.getNodeValue();
						}
					}
				}
			}
		}
	}
}
