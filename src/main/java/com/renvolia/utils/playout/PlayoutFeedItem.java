/*
 * Holds one timed entry read from an XML element. populate stores the element and converts its
 * status, start time and duration into fields, with time and duration in ms, falling back to
 * defaults when parsing fails. The caller attaches custom fields afterwards.
 */
package com.renvolia.utils.playout;

import android.util.Log;

import com.renvolia.utils.DateFormatManager;

import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class PlayoutFeedItem
{
	private final static String TAG = PlayoutFeedItem.class.getSimpleName();
	public String status;
	public long time;
	public int duration;
	public String durationText;
	public String name;
	public Element element = null;

	/**
	 * Stays null until addCustomFields is called.
	 */
	private Hashtable<String, String> customFields = null;

	public int id = 0;

	public PlayoutFeedItem()
	{

	}

	public PlayoutFeedItem(int id)
	{
		this.id = id;
	}

	public void populate(Element playoutItemElement)
	{
		element = playoutItemElement;
		status = playoutItemElement.getAttribute("status");

		final String timeText = element.getAttribute("time");
		if (timeText != null)
		{
			GregorianCalendar cal = new GregorianCalendar();

			String timeTextUpdated = timeText;

			try
			{
				cal.setTime(DateFormatManager.timeFormat.parse(timeText));
			}
			catch (final ParseException e)
			{
				try
				{
					// The second attempt replaces every "Z" with "-0000". If that also fails, the
					// start time becomes the current time.
					timeTextUpdated = timeTextUpdated.replace("Z", "-0000");
					cal.setTime(DateFormatManager.timeFormat.parse(timeTextUpdated));
				}
				catch (final ParseException e2)
				{
					Log.e(TAG, "Can't parse time (" + timeTextUpdated + ") - defaulting to current time");
					cal.setTime(new Date());
				}
			}

			time = cal.getTimeInMillis();
		}

		durationText = element.getAttribute("duration");
		if (durationText != null)
		{
			try
			{
				final Date durationDate = DateFormatManager.durationFormat.parse(durationText);
				// Uses only hours, minutes and seconds. For example, 0 h 3 min 25 s gives
				// (0·60+3)·60+25 = 205 s, or 205000 ms.
				duration = ((((durationDate.getHours() * 60) + durationDate.getMinutes()) * 60) + durationDate.getSeconds()) * 1000;
			}
			catch (final ParseException e)
			{
				Log.e(TAG, "Can't parse duration (" + durationText + ") - defaulting to 00:00");
				// Falls back to one hour, 3600000 ms.
				duration = 1000 * 60 * 60;
			}
		}
	}

	/**
	 * Reads from the element stored by populate.
	 */
	public String getAttribute(String name)
	{
		return element.getAttribute(name);
	}

	public void addCustomFields(Hashtable<String, String> customFields)
	{
		this.customFields = customFields;
	}

	public Hashtable<String, String> getCustomFields()
	{
		return customFields;
	}
}
