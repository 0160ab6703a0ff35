/*
 * Wraps two string maps, one for the station itself and one for its photo upload option read from
 * an XML node. setAttributes copies the caller's table, so later changes to that table do not
 * reach the station, and setPhotoUploadOptions replaces the whole option map on each call.
 */
package com.renvolia.utils;

import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A station's attributes and the attributes of its photo upload option. A missing attribute reads
 * as null.
 */
public class Station
{
	/**
	 * Both maps start empty, so the getters answer null and the has-methods false before any
	 * setter runs.
	 */
	private Hashtable<String, String> attributes = new Hashtable<String, String>();
	private Hashtable<String, String> photoUploadAttributes = new Hashtable<String, String>();

	public void setAttributes(Hashtable<String, String> attributes) {
		this.attributes = new Hashtable<String, String>(attributes);
	}

	public String getAttribute(String name) {
		return this.attributes.get(name);
	}

	public boolean hasAttribute(String name) {
		return this.attributes.containsKey(name);
	}

	/**
	 * Keeps the attributes of an &lt;option&gt; node of &lt;photoUploadOptions&gt;.
	 */
	public void setPhotoUploadOptions(Node optionNode) {
		Hashtable<String, String> options = new Hashtable<String, String>();
		NamedNodeMap optionAttributes = optionNode.getAttributes();
		// getAttributes is null for a node that is not an element; the option map then becomes
		// empty.
		if (optionAttributes != null)
		{
			for (int i = 0; i < optionAttributes.getLength(); i++) {
				Attr attribute = (Attr) optionAttributes.item(i);
				options.put(attribute.getNodeName(), attribute.getNodeValue());
			}
		}
		this.photoUploadAttributes = options;
	}

	public String getPhotoUploadAttribute(String name) {
		return this.photoUploadAttributes.get(name);
	}

	public boolean hasPhotoUploadAttribute(String name) {
		return this.photoUploadAttributes.containsKey(name);
	}
}
