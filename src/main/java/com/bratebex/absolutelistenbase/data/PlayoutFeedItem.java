/*
 * Holds one feed entry read from an XML element. populate converts the element's time attribute to
 * epoch milliseconds and its duration attribute to milliseconds, and keeps the element for later
 * attribute lookups.
 */
package com.bratebex.absolutelistenbase.data;

import com.renvolia.utils.DateFormatManager;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

public class PlayoutFeedItem {
	
	private static final String TAG = PlayoutFeedItem.class.getSimpleName();
	
	// Stores the original XML element
	public Element element = null;
	
	// the text name that will be used
	public String name;
	
	public int id = 0;
	
	// the start time + duration of the item
	public long time;
	public int duration;              // milliseconds
	public String durationText;
	
	// status of the item
	public String status;
	
	public PlayoutFeedItem() {
	}
	
	public PlayoutFeedItem(int id) {
		this.id = id;
	}
	
	/**
	 * Must run before getAttribute, which reads the stored element. If the time fails to parse, it
	 * is retried with Z replaced by -0000; if that also fails, the current time is used.
	 */
	public void populate(Element playoutItemElement) {
		element = playoutItemElement;
		status = playoutItemElement.getAttribute("status");
		
		// get the time
		String strTime = element.getAttribute("time");
		if (strTime != null) {
			GregorianCalendar gcal = new GregorianCalendar();
			
			try {
				gcal.setTime(DateFormatManager.timeFormat.parse(strTime));
			} catch (ParseException e) {
				
				try {
					strTime = strTime.replace("Z", "-0000");
					gcal.setTime(DateFormatManager.timeFormat.parse(strTime));
				} catch (ParseException ee) {
					gcal.setTime(new Date());
				}
				
			}
			
			time = gcal.getTimeInMillis();
		}
		
		// get the duration in milliseconds
		durationText = element.getAttribute("duration");
		if (durationText != null) {
			try {
				Date date = DateFormatManager.durationFormat.parse(durationText);
				// Example: a parsed value of 1 h 2 min 3 s gives 3723 s, stored as 3,723,000 ms;
				// an unparsable duration becomes one hour.
				int seconds = date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds();
				duration = seconds * 1000;
			} catch (ParseException e) {
				duration = 60 * 60 * 1000;
			}
		}
		
	}
	
	public String getAttribute(String attribute) {
		return element.getAttribute(attribute);
	}
}
