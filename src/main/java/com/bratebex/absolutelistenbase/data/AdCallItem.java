/*
 * Fills an ad configuration from the direct element children of one template node. Each child's
 * name is matched case-insensitively against the tag constants; unknown names and deeper nesting
 * are ignored. Text fields take the joined values of the child's nodes and become null when that
 * text is empty. Numeric fields are parsed after trimming and keep their current value when the
 * text is not a number. A repeated tag overwrites the earlier value, and a field with no matching
 * tag keeps its default.
 */
package com.bratebex.absolutelistenbase.data;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdCallItem {

	private static final String TAG = AdCallItem.class.getSimpleName();
	
	private static final String SOURCE_TAG = "source";
	
	private static final String GOOGLE_ANALYTICS_TAG = "GA";
	
	private static final String FLURRY_ANALYTICS_TAG = "FA";
	
	private static final String ADMOB_ID_TAG = "admobid";
	
	private static final String MOCEAN_ZONE_ID_TAG = "sourceid";
	
	private static final String WEB_URL_TAG = "url";
	
	private static final String PRE_ROLL_TAG = "preroll";

	private static final String PRE_ROLL_ID_TAG = "prerollid";
	

	
	public String source = null;
	
	public String admobId = null;
	
	public int mOceanSiteId = -1;
	
	/**
	 * Defaults to -1, which stays when the sourceid tag is absent or its text is not a number.
	 */
	public int mOceanZoneId = -1;
	
	public String webUrl = null;
	
	public boolean preRoll = false;
	
	/**
	 * Defaults to -1, which stays when the prerollid tag is absent or not numeric.
	 */
	public int preRollId = -1;
	
	public String googleAnalyticsId = null;
	
	public String flurryAnalyticsId = null;

	
	public void populate (Node adTemplateNode) {
		
		String content;
		
		NodeList level1Nodes = adTemplateNode.getChildNodes();
		for (int level1ItemIdx=0;level1ItemIdx<level1Nodes.getLength();level1ItemIdx++) {
			if (level1Nodes.item(level1ItemIdx).getNodeType() == Element.ELEMENT_NODE) {
				
				Element level1Element = (Element)level1Nodes.item(level1ItemIdx);
				
				//
				// Source
				//
				if (level1Element.getNodeName().equalsIgnoreCase(SOURCE_TAG)) {

					// Reset to "" before appending, so a repeated source tag replaces the earlier
					// value rather than extending it.
					source = "";
					NodeList infoNodes = level1Element.getChildNodes();

					for (int idx=0;idx<infoNodes.getLength();idx++) {
						Node infoNode = infoNodes.item(idx);
						source += infoNode.getNodeValue();
					}
					
					// An element with no child nodes leaves "", which is stored as null, so an
					// empty tag reads the same as a missing one.
					if (source.length() == 0)
						source = null;

					
				//
				// Admob ID
				//
				} else if (level1Element.getNodeName().equalsIgnoreCase(ADMOB_ID_TAG)) {

					admobId = "";
					NodeList infoNodes = level1Element.getChildNodes();
					
					for (int idx=0;idx<infoNodes.getLength();idx++) {
						Node infoNode = infoNodes.item(idx);
						admobId += infoNode.getNodeValue();
					}
					
					if (admobId.length() == 0)
						admobId = null;

					
				//
				// MOcean Zone ID
				//
				} else if (level1Element.getNodeName().equalsIgnoreCase(MOCEAN_ZONE_ID_TAG)) {
					
					content = "";
					NodeList infoNodes = level1Element.getChildNodes();
					
					for (int idx=0;idx<infoNodes.getLength();idx++) {
						Node infoNode = infoNodes.item(idx);
						content += infoNode.getNodeValue();
					}
					
					try {
						// Example: text " 42 " trims to "42" and gives 42. Text "abc" throws, the
						// exception is ignored, and mOceanZoneId keeps -1 or an earlier value.
						mOceanZoneId = Integer.parseInt(content.trim());
					} catch (NumberFormatException e) {
					}
					
					
				//
				// Web URL
				//
				} else if (level1Element.getNodeName().equalsIgnoreCase(WEB_URL_TAG)) {
					
					webUrl = "";
					NodeList infoNodes = level1Element.getChildNodes();
					
					for (int idx=0;idx<infoNodes.getLength();idx++) {
						Node infoNode = infoNodes.item(idx);
						webUrl += infoNode.getNodeValue();
					}
					
					if (webUrl.length() == 0)
						webUrl = null;
					
					
				//
				// Pre-roll
				//
				} else if (level1Element.getNodeName().equalsIgnoreCase(PRE_ROLL_TAG)) {
					
					content = "";
					NodeList infoNodes = level1Element.getChildNodes();
					
					for (int idx=0;idx<infoNodes.getLength();idx++) {
						Node infoNode = infoNodes.item(idx);
						content += infoNode.getNodeValue();
					}
					
					// Only the text "yes", in any case, turns preRoll on. The text is not trimmed,
					// so " yes" or "true" gives false, and a later preroll tag can turn it off
					// again.
					preRoll = content.equalsIgnoreCase("yes");

				} else if (level1Element.getNodeName().equalsIgnoreCase(PRE_ROLL_ID_TAG)) {
					
					content = "";
					NodeList infoNodes = level1Element.getChildNodes();
					
					for (int idx=0;idx<infoNodes.getLength();idx++) {
						Node infoNode = infoNodes.item(idx);
						content += infoNode.getNodeValue();
					}
					
					try {
						// Trimmed like the zone id; text that is not a number leaves preRollId
						// unchanged.
						preRollId = Integer.parseInt(content.trim());
					} catch (NumberFormatException e) {
					}
					
					
				//
				// Google Analytics Id
				//
				} else if (level1Element.getNodeName().equalsIgnoreCase(GOOGLE_ANALYTICS_TAG)) {

					googleAnalyticsId = "";
					NodeList infoNodes = level1Element.getChildNodes();
					
					for (int idx=0;idx<infoNodes.getLength();idx++) {
						Node infoNode = infoNodes.item(idx);
						googleAnalyticsId += infoNode.getNodeValue();
					}
					
					if (googleAnalyticsId.length() == 0)
						googleAnalyticsId = null;

					
				//
				// Flurry Analytics Id
				//
				} else if (level1Element.getNodeName().equalsIgnoreCase(FLURRY_ANALYTICS_TAG)) {

					flurryAnalyticsId = "";
					NodeList infoNodes = level1Element.getChildNodes();
					
					for (int idx=0;idx<infoNodes.getLength();idx++) {
						Node infoNode = infoNodes.item(idx);
						flurryAnalyticsId += infoNode.getNodeValue();
					}
					
					if (flurryAnalyticsId.length() == 0)
						flurryAnalyticsId = null;
				}
			}
		}
		

		// display the ad unit data
		Log.d(TAG, "AdCallItem");
		// Only the pre-roll values are logged, after every child has been processed.
		Log.d(TAG, "preRoll: " + preRoll);
		Log.d(TAG, "preRollId: " + preRollId);
	}
}
