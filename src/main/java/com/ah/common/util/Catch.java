/*
 * Renders a throwable's stack trace, with its causes, into a string, and declares callbacks that
 * receive a caught IOException or any Exception.
 */
package com.ah.common.util;

import com.ah.common.util.stream.StringBuilderWriter;

import java.io.IOException;
import java.io.PrintWriter;

public class Catch
{
	public static String getStackTrace(Throwable throwable)
	{
		StringBuilderWriter writer = new StringBuilderWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.getBuffer().toString();
	}

	public interface IO
	{
		void thrown(IOException exception);
	}

	public interface Exception
	{
		void thrown(java.lang.Exception exception);
	}
}
