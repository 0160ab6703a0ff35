/*
 * Reads the url and timestamp children of one image element into public fields, matching names
 * without regard to case, for InitFeed to collect into its image list.
 */
package com.bratebex.absolutelistenbase.data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageItem {
	private static final String TAG = ImageItem.class.getSimpleName();
	
	private static final String URL_TAG = "url", TIMESTAMP_TAG = "timestamp";
	
	public String url = null;
	public int timestamp = 0;
	
	public ImageItem() {
	}
	
	public void populate(Node imageNode) {
		NodeList level1Nodes = imageNode.getChildNodes();
		
		// Loop data children
		for (int level1ItemIdx = 0; level1ItemIdx < level1Nodes.getLength(); level1ItemIdx++) {
			if (level1Nodes.item(level1ItemIdx).getNodeType() == Node.ELEMENT_NODE) {
				Element imageItemElement = (Element) level1Nodes.item(level1ItemIdx);
				
				if (imageItemElement.getNodeName().equalsIgnoreCase(URL_TAG)) {
					// Reset for each url element, so a repeated tag keeps only the last one. A
					// missing tag leaves url null.
					url = "";
					NodeList infoNodes = imageItemElement.getChildNodes();
					for (int idx = 0; idx < infoNodes.getLength(); idx++) {
						Node node = infoNodes.item(idx);
						url += node.getNodeValue();
					}
				} else if (imageItemElement.getNodeName().equalsIgnoreCase(TIMESTAMP_TAG)) {
					try {
						String tempString = "";
						NodeList infoNodes = imageItemElement.getChildNodes();
						for (int idx = 0; idx < infoNodes.getLength(); idx++) {
							Node node = infoNodes.item(idx);
							tempString += node.getNodeValue();
						}
						// The text is not trimmed, so surrounding whitespace makes parsing fail.
						// The exception is swallowed and timestamp keeps its previous value, which
						// is 0 unless an earlier timestamp tag parsed.
						timestamp = Integer.parseInt(tempString);
					} catch (NumberFormatException e) {}
				}
			}
		}
	}
}
