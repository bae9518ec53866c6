/*
 * Checks two helpers: that Catch.getStackTrace renders an exception together with its cause chain,
 * and that DateTime.parse reads a date through a shared SimpleDateFormat without moving that
 * format's own calendar.
 */
package com.ah.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

public class UtilTest
{
	@Test
	public void stackTraceHoldsMessageAndCause()
	{
		String trace = Catch.getStackTrace(new IllegalStateException("outer", new IOException("inner")));

		assertTrue(trace, trace.contains("java.lang.IllegalStateException: outer"));
		assertTrue(trace, trace.contains("Caused by: java.io.IOException: inner"));
	}

	@Test
	public void parseLeavesSharedFormatUntouched() throws Exception
	{
		SimpleDateFormat shared = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		shared.setTimeZone(DateTime.GMT);
		long before = shared.getCalendar().getTimeInMillis();

		Calendar calendar = DateTime.parse(shared, "2026-12-12 09:30:15");

		// 2026-12-12 is 20799 days after 1970-01-01, so 20799 × 86400 seconds plus 34215 for
		// 09:30:15 gives 1797067815 seconds in GMT, here in milliseconds.
		assertEquals(1797067815000L, calendar.getTimeInMillis());
		assertEquals(before, shared.getCalendar().getTimeInMillis());
	}
}
