/*
 * Holds a station's DOM element and delegates attribute lookups to it; populate must first receive
 * an element node, or the element stays null.
 */
package com.bratebex.absolutelistenbase.data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class StationItem {
	private static final String TAG = StationItem.class.getSimpleName();
	
	Element stationElement;

	public void populate(Node stationNode) {
		if (stationNode.getNodeType() == Node.ELEMENT_NODE) {
            stationElement = (Element)stationNode;
		}
	}
	
	public String getAttribute(String name) {
		return stationElement.getAttribute(name);
	}

}
