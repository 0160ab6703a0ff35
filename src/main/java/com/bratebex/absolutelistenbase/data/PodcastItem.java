/*
 * Turns one podcast element into an item holding its id, title, publication date, description,
 * guid and link. PodcastFeed builds one item per podcast child and calls populate once on each.
 * Text fields are gathered by joining the values of each child node of the matching element.
 * Elements that are missing leave their field null. A node that is not an element leaves every
 * field at its default.
 */
package com.bratebex.absolutelistenbase.data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PodcastItem {

	private static final String TAG = PodcastItem.class.getSimpleName();
	
	private static final String TITLE_TAG = "title";
	private static final String PUB_DATE_TAG = "pubDate";
	private static final String DESCRIPTION_TAG = "description";
	private static final String GUID_TAG = "guid";
	private static final String LINK_TAG = "link";

	/**
	 * id stays 0 when the attribute is absent or not a number. read is never set by populate.
	 */
	public int id = 0;
	public String title = null;
	public String description = null;
	public String pubDate = null;
	public String guid = null;
	public String link = null;
	public boolean read = false;
	
	/**
	 * Populates the PodcastItem from the given Node
	 * @param podcastNode Node podcast node
	 */
	public void populate(Node podcastNode){

		// Check this node is an element node
		if(podcastNode.getNodeType()!=Node.ELEMENT_NODE)
			return;
		
		Element podcastElement = (Element)podcastNode;
		
		// Get the podcast id
		if (podcastElement.hasAttribute("id")){
			try{
				// A NumberFormatException is caught and dropped, so a malformed id does not stop
				// the rest of the item being read.
				id = Integer.parseInt(podcastElement.getAttribute("id"));
			} catch (NumberFormatException nfe){}
		}
		
		// Get the Level 1 nodes
		NodeList level1Nodes = podcastNode.getChildNodes();
		// Tag names are compared without regard to case, so pubdate and pubDate both fill the date
		// field. Elements with other names are ignored.
		for (int level1ItemIdx=0; level1ItemIdx<level1Nodes.getLength(); level1ItemIdx++){
			if (level1Nodes.item(level1ItemIdx).getNodeType()==Node.ELEMENT_NODE){
				Element level1Element = (Element)level1Nodes.item(level1ItemIdx);
				if (level1Element.getNodeName().equalsIgnoreCase(TITLE_TAG)){
					// Reset to empty before appending, so if the same tag appears twice the last
					// one wins.
					title = "";
					NodeList infoNodes = level1Element.getChildNodes();
					for (int idx=0; idx<infoNodes.getLength(); idx++){
						Node infoNode = infoNodes.item(idx);
						// Text split across several child nodes, for example plain text followed
						// by a CDATA section, is joined in document order into one string.
						title += infoNode.getNodeValue();
					}
				} else if (level1Element.getNodeName().equalsIgnoreCase(PUB_DATE_TAG)){
					pubDate = "";
					NodeList infoNodes = level1Element.getChildNodes();
					for (int idx=0; idx<infoNodes.getLength(); idx++){
						Node infoNode = infoNodes.item(idx);
						pubDate += infoNode.getNodeValue();
					}
				} else if (level1Element.getNodeName().equalsIgnoreCase(DESCRIPTION_TAG)){
					description = "";
					NodeList infoNodes = level1Element.getChildNodes();
					for (int idx=0; idx<infoNodes.getLength(); idx++){
						Node infoNode = infoNodes.item(idx);
						description += infoNode.getNodeValue();
					}
				} else if (level1Element.getNodeName().equalsIgnoreCase(GUID_TAG)){
					// pubDate and guid are kept as raw text; no date parsing or validation happens
					// here.
					guid = "";
					NodeList infoNodes = level1Element.getChildNodes();
					for (int idx=0; idx<infoNodes.getLength(); idx++){
						Node infoNode = infoNodes.item(idx);
						guid += infoNode.getNodeValue();
					}
				} else if (level1Element.getNodeName().equalsIgnoreCase(LINK_TAG)){
					link = "";
					NodeList infoNodes = level1Element.getChildNodes();
					for (int idx=0; idx<infoNodes.getLength(); idx++){
						Node infoNode = infoNodes.item(idx);
						link += infoNode.getNodeValue();
					}
				}
			}
		}
	}
}
