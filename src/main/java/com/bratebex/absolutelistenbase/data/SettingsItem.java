/*
 * Reads settings out of an XML DOM node into public fields that other code reads directly.
 * populate scans only the node's direct child elements and matches each by tag name, ignoring
 * case. For most tags it joins that element's child node values into one string before converting
 * it: flags from "yes" or "1", the expiry from a timestamp pattern. The new-podcast count comes
 * from an attribute instead. A tag that is absent leaves its field at the default set below, so
 * populate overwrites only what the XML contains.
 */
package com.bratebex.absolutelistenbase.data;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SettingsItem {
	private static final String TAG = SettingsItem.class.getSimpleName();
	
	private static final String HQ_OPTIONS_TAG = "hqOptions";
	private static final String SHOULD_NAG_TAG = "shouldNag";
	private static final String STREAM_PARAMS_TAG = "streamParams";
	private static final String NEWSLETTER_TAG = "newsletter";
	private static final String SPAM_TAG = "spam";
	private static final String EXPIRE_TAG = "expireTime";
	private static final String PODCASTS_TAG = "podcasts";
	    
	/**
	 * Shared by every instance; the expireTime text must match this pattern, including a time zone
	 * offset after the seconds, or parsing fails.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	    
	public boolean hqOptions = false;
	public boolean shouldNag = true;
	public String streamParams = null;
	public boolean newsletter = false;
	public boolean spam = false;
	public Date expireTime = null;
	public int newPodcasts = 0;

	public void populate(Node settingsNode) {
		// Get details
	    NodeList childNodes = settingsNode.getChildNodes();
	    
	    for (int childIdx = 0; childIdx < childNodes.getLength(); childIdx++) {
	    	// Only element nodes are read, so the whitespace and text nodes between elements are
	    	// skipped.
	    	if (childNodes.item(childIdx).getNodeType() == Node.ELEMENT_NODE) {
	    		
	    		Element childElement = (Element) childNodes.item(childIdx);
	    		
	    		// Root level
	    		if (childElement.getNodeName().equalsIgnoreCase(HQ_OPTIONS_TAG)) {
	    			// The comparison below does not trim, so "yes" or "YES" sets true while " yes"
	    			// with a space, or an empty element, sets false.
	    			String s = "";
		    		
		    		NodeList l = childElement.getChildNodes();
		    		for (int i = 0; i < l.getLength(); i++) {
		    			Node n = l.item(i);
		    			s = s + n.getNodeValue();
		    		}
		    		hqOptions = s.equalsIgnoreCase("yes");
		    	}
	    		else if (childElement.getNodeName().equalsIgnoreCase(SHOULD_NAG_TAG)) {
	    			String s = "";
		    		
		    		NodeList l = childElement.getChildNodes();
		    		for (int i = 0; i < l.getLength(); i++) {
		    			Node n = l.item(i);
		    			s = s + n.getNodeValue();
		    		}
		    		shouldNag = s.equalsIgnoreCase("yes");
		    	}
	    		else if (childElement.getNodeName().equalsIgnoreCase(STREAM_PARAMS_TAG)) {
	    			// Reset to empty first, so an element with no children yields "" rather than
	    			// keeping null or an earlier value.
	    			streamParams = "";
	    			
		    		NodeList l = childElement.getChildNodes();
		    		for (int i = 0; i < l.getLength(); i++) {
		    			Node n = l.item(i);
		    			streamParams = streamParams + n.getNodeValue();
			    	}
		    	}
	    		else if (childElement.getNodeName().equalsIgnoreCase(NEWSLETTER_TAG)) {
	    			String s = "";
		    		
		    		NodeList l = childElement.getChildNodes();
		    		for (int i = 0; i < l.getLength(); i++) {
		    			Node n = l.item(i);
		    			s = s + n.getNodeValue();
		    		}
		    		// Unlike the two flags above, these two treat only the text "1" as true; "yes"
		    		// here gives false.
		    		newsletter = s.equalsIgnoreCase("1");
		    	}
	    		else if (childElement.getNodeName().equalsIgnoreCase(SPAM_TAG)) {
	    			String s = "";
		    		
		    		NodeList l = childElement.getChildNodes();
		    		for (int i = 0; i < l.getLength(); i++) {
		    			Node n = l.item(i);
		    			s = s + n.getNodeValue();
		    		}
		    		spam = s.equalsIgnoreCase("1");
		    	}
	    		else if (childElement.getNodeName().equalsIgnoreCase(EXPIRE_TAG)) {
	    			String s = "";
		    		
		    		NodeList l = childElement.getChildNodes();
		    		for (int i = 0; i < l.getLength(); i++) {
		    			Node n = l.item(i);
		    			s = s + n.getNodeValue();
		    		}
		    		
		    		// A timestamp that cannot be parsed falls back to the current time rather than
		    		// leaving expireTime null.
		    		try {
			    		expireTime = dateTimeFormat.parse(s);
		    		}
		    		catch (Exception e) {
		    			// ignore...
		    			expireTime = new Date();
		    		}
		    	}
	    		else if (childElement.getNodeName().equalsIgnoreCase(PODCASTS_TAG)) {
	    			// A missing or non-numeric "new" attribute leaves newPodcasts at its previous
	    			// value; "3" gives 3.
	    			if (childElement.hasAttribute("new")) {
	    				try {
	    					newPodcasts = Integer.parseInt(childElement.getAttribute("new"));
	    				}
	    				catch (NumberFormatException e) {
	    					// ignore...
	    				}
	    			}
	    		}
	    	}
	    }
	}

}
