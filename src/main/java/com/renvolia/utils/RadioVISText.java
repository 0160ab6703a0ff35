/*
 * Holds one text line and the time in milliseconds from which it may be shown; the feed reads
 * triggerTime directly when ordering texts.
 */
package com.renvolia.utils;

public class RadioVISText {

	private String text = null;
	public long triggerTime = 0;

	public RadioVISText() 
	{
		
	}
	
	public String getText()
	{
		return text;
	}
	
	public long getTriggerTime() 
	{
		return triggerTime;
	}
	
	public void setText (String text)
	{
		this.text = text;
	}
	
	public void setTriggerTime(long t) 
	{
		triggerTime = t;
	}
}
