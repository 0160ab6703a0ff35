/*
 * Fills one channel's fields from a DOM channel element. It reads the id and new attributes, then
 * the title, image and category child elements. A node that is not an element is ignored, so every
 * field keeps its default (id 0, strings null, newItems 0, favourite false). Both feed parsers
 * call it for each matching child node they find.
 */
package com.bratebex.absolutelistenbase.data;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PodcastChannelItem {

	private static final String TAG = PodcastChannelItem.class.getSimpleName();
	private static final String TITLE_TAG = "title";
	private static final String IMAGE_URL_TAG = "image";
	private static final String CATEGORY_TAG = "category";

	public int id = 0;
	public String title = null;
	public String imageUrl = null;
	public String category = null;
	public int newItems = 0;
	public boolean favourite = false;
	
	/**
	 * Populates the PodcastChannelItem from the given Node
	 * @param channelNode Node channel node
	 */
	public void populate(Node channelNode){

		// Check this node is an element node
		if(channelNode.getNodeType()!=Node.ELEMENT_NODE)
			return;
		
		Element channelElement = (Element)channelNode;
		
		// Get the channel id
		if (channelElement.hasAttribute("id")){
			try{
				// A non-numeric id is swallowed and leaves id at its previous value, 0 on a fresh
				// item.
				id = Integer.parseInt(channelElement.getAttribute("id"));
			} catch (NumberFormatException nfe){}
		}
		
		// Get the no. of new items, only present for favourites
		if (channelElement.hasAttribute("new")){
			try{
				newItems = Integer.parseInt(channelElement.getAttribute("new"));
			} catch (NumberFormatException nfe){}
			// Set from the attribute's presence alone, so new="x" still marks the item as a
			// favourite even though newItems stays 0.
			favourite = true;
		}
		
		// Get the Level 1 nodes
		NodeList level1Nodes = channelNode.getChildNodes();
		// Only direct element children are checked, and tag names match case-insensitively. Any
		// child element that is not title, image or category is skipped.
		for (int level1ItemIdx=0; level1ItemIdx<level1Nodes.getLength(); level1ItemIdx++){
			if (level1Nodes.item(level1ItemIdx).getNodeType()==Node.ELEMENT_NODE){
				Element level1Element = (Element)level1Nodes.item(level1ItemIdx);
				if (level1Element.getNodeName().equalsIgnoreCase(TITLE_TAG)){
					// Reset to empty before appending, so a repeated title element replaces the
					// earlier value instead of adding to it. If there is no title element at all,
					// title stays null.
					title = "";
					NodeList infoNodes = level1Element.getChildNodes();
					for (int idx=0; idx<infoNodes.getLength(); idx++){
						Node infoNode = infoNodes.item(idx);
						// Joins the values of all child nodes, so text split across several text
						// or CDATA nodes comes out as one string.
						title += infoNode.getNodeValue();
					}
				} else if (level1Element.getNodeName().equalsIgnoreCase(IMAGE_URL_TAG)){
					imageUrl = "";
					NodeList infoNodes = level1Element.getChildNodes();
					for (int idx=0; idx<infoNodes.getLength(); idx++){
						Node infoNode = infoNodes.item(idx);
						imageUrl += infoNode.getNodeValue();
					}
				} else if (level1Element.getNodeName().equalsIgnoreCase(CATEGORY_TAG)){
					category = "";
					NodeList infoNodes = level1Element.getChildNodes();
					for (int idx=0; idx<infoNodes.getLength(); idx++){
						Node infoNode = infoNodes.item(idx);
						category += infoNode.getNodeValue();
					}
				}
			}
		}
	}
}
