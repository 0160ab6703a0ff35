package com.renvolia.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The date formats the feeds parse with: feed times (a station may set its own pattern),
 * HH:mm:ss durations and RSS publication dates.
 */
public class DateFormatManager
{
	public static DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
	public static DateFormat durationFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
	public static DateFormat alertTimeFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	public static void setTimeFormat(String pattern) {
		timeFormat = new SimpleDateFormat(pattern, Locale.US);
	}
}
