/*
 * Parses text into a Calendar using a clone of the given format, which must be a DateFormat, and
 * holds a shared GMT zone.
 */
package com.ah.common.util;

import java.text.DateFormat;
import java.text.Format;
import java.text.ParseException;
import java.util.Calendar;
import java.util.TimeZone;

public final class DateTime
{
	public static final TimeZone GMT = TimeZone.getTimeZone("GMT");

	public static Calendar parse(Format format, String source) throws ParseException
	{
		// The clone does the parsing, so the caller's format keeps its calendar unchanged;
		// DateFormat is not safe to share between threads.
		DateFormat copy = (DateFormat) format.clone();
		copy.parse(source);

		return copy.getCalendar();
	}
}
