/*
 * Holds one programme guide entry built from a map of strings. populate copies the map, fills the
 * public fields and converts the time and duration texts into milliseconds, while getValue still
 * exposes every raw key.
 */
package com.renvolia.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class EPGItem {
	
	public String name;
	
	public String description;
	public String imageUrl;
	public long time;
	public int duration; //millis
	
	public int id = 0;
	
	private Hashtable<String, String> data;
	
	private ArrayList<Action> actions = null;
	
	public EPGItem() {}
	
	public EPGItem(int id) {
		
		this.id = id;
	}
	
	public void populate(Hashtable<String, String> epgItemData) {
		
		data = new Hashtable<String, String>(epgItemData);
		
		name = epgItemData.get("name");
		description = epgItemData.get("description");
		imageUrl = epgItemData.get("imageUrl");
		
		String timeText = epgItemData.get("time");
		
		// If parsing fails it retries with every Z replaced by -0000, then falls back to the
		// current time; without a time key the field keeps its prior value.
		if(timeText != null) {
			
			GregorianCalendar cal = new GregorianCalendar();
			
			try {
				
				cal.setTime(DateFormatManager.timeFormat.parse(timeText));
				
			} catch (ParseException e) {
				
				try {
					
					timeText = timeText.replace("Z", "-0000");
					cal.setTime(DateFormatManager.timeFormat.parse(timeText));
					
				} catch (ParseException e1) {
					
					cal.setTime(new Date());
				}
			}
			
			time = cal.getTimeInMillis();
		}
		
		String durationText = epgItemData.get("duration");
		
		if(durationText != null) {
			
			try {
				
				Date durationDate = DateFormatManager.durationFormat.parse(durationText);
				
				// Only the clock fields of the parsed date count: 1 h 30 min 0 s gives 5400 s,
				// then 5,400,000 ms.
				duration = (3600*durationDate.getHours())+(60*durationDate.getMinutes())+(durationDate.getSeconds());
				duration *= 1000; //millis
				
			} catch (ParseException e) {
				
				duration = 3600000; //1 hour
			}
		}
	}

	public void addActions(ArrayList<Action> actions) {
		
		this.actions = actions;
	}
	
	public String getValue(String name) {
		
		if(data != null)
			return data.get(name);
		
		return null;
	}
	
	public ArrayList<Action> getActions() {
		
		return actions;
	}
	
	/**
	 * Empties only the copied map, so getValue returns null afterwards while the public fields
	 * keep their values.
	 */
	public void clean() {
		
		if(data != null)
			data.clear();
	}
}
