/*
 * Holds one playout entry built from a map of strings. populate keeps a copy of the map for
 * getValue and parses known keys into the public fields: time becomes epoch milliseconds and
 * duration becomes milliseconds. Actions and custom fields are stored as passed and returned as
 * the same references.
 */
package com.renvolia.utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;

public class PlayoutItem {

	// DEBUG
	private static final String TAG = PlayoutItem.class.getSimpleName();

	public int id = 0;
	public String type = null;
	public String status = null;
	public String title = null;
	public long time = 0;
	public String durationText = null;
	public int duration = 0;
	public String artist = null;
	public String album = null;
	public String buyUrl1 = null;
	public String imageUrl = null;

	private Hashtable<String, String> data = null;

	private ArrayList<Action> actions = null;
	private Hashtable<String, String> customFields = null;

	public PlayoutItem() {

		id = 0;

	}

	public PlayoutItem(final int theId) {

		id = theId;

	}

	public void populate(final Hashtable<String, String> playoutItemData) {

		// Copied so later changes to the caller's map don't reach getValue; clean empties only
		// this copy.
		data = new Hashtable<String, String>(playoutItemData);

		type = playoutItemData.get("type");
		status = playoutItemData.get("status");
		title = playoutItemData.get("title");

		// If "time" is absent, time keeps its earlier value (0 at first). If parsing fails, a "Z"
		// is rewritten as "-0000" and parsing is retried; if that also fails, the current time is
		// used.
		String timeText = playoutItemData.get("time");
		if (timeText != null) {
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

		durationText = playoutItemData.get("duration");
		if (durationText != null) {
			Date durationDate = null;
			try {
				durationDate = DateFormatManager.durationFormat.parse(durationText);
				// If durationFormat yields 0 h 3 min 25 s, duration is (0 + 180 + 25) * 1000 =
				// 205000 ms. A parse failure gives 0.
				duration = (durationDate.getHours() * 3600 + durationDate.getMinutes() * 60 + durationDate.getSeconds()) * 1000;
			} catch (ParseException e) {
				duration = 0;
			}
			// The display text drops one leading "00:", e.g. "00:03:25" becomes "03:25"; duration
			// was already taken from the full text.
			if (durationText.startsWith("00:")) {
				durationText = durationText.substring(3);
			}
		}
		
		// Absent keys leave these fields null.
		artist = playoutItemData.get("artist");
		buyUrl1 = playoutItemData.get("buyUrl1");
		album = playoutItemData.get("album");
		imageUrl = playoutItemData.get("imageUrl");

	}

	public void addActions(final ArrayList<Action> theActions) {

		actions = theActions;

	}

	public void addCustomFields(final Hashtable<String, String> theFields) {

		customFields = theFields;

	}

	public ArrayList<Action> getActions() {

		return actions;

	}

	public String getValue(final String name) {

		// Null before populate runs.
		return data != null ? data.get(name) : null;

	}

	public Hashtable<String, String> getCustomFields() {

		return customFields;

	}

	/**
	 * Afterwards getValue returns null for every name, but the public fields keep their values.
	 */
	public void clean() {

		if (data != null) {

			data.clear();

		}

	}

}
