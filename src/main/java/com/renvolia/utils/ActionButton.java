/*
 * Plain data holder; every field is a public string left null until assigned.
 */
package com.renvolia.utils;

public class ActionButton {
	public String playoutActionID = null;
	
	public String imageUrl = null;
	public String disabledImageUrl = null;
	
	public String frame = null;
	public String pageUrl = null;
}
