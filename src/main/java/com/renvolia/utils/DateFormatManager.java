package com.renvolia.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The date formats the feeds parse with: feed times (a station may set its own pattern),
 * HH:mm:ss durations and RSS publication dates.
 */
public class DateFormatManager
{
	public static DateFormat timeFormat = new SharedDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	public static DateFormat durationFormat = new SharedDateFormat("HH:mm:ss");
	public static DateFormat alertTimeFormat = new SharedDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");

	public static void setTimeFormat(String pattern) {
		timeFormat = new SharedDateFormat(pattern);
	}

	/**
	 * The feeds parse on threads of their own at the same time (one playout feed per station), and a
	 * SimpleDateFormat is not thread-safe (concurrent parses give wrong times), so each call
	 * holds the format.
	 */
	private static class SharedDateFormat extends SimpleDateFormat {
		SharedDateFormat(String pattern) {
			super(pattern, Locale.US);
		}

		@Override
		public synchronized Date parse(String source, ParsePosition pos) {
			return super.parse(source, pos);
		}

		@Override
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
	}
}
