package com.ah.common.util.stream;

import java.io.Writer;

/**
 * A Writer that appends to a StringBuilder kept in memory; nothing is to flush or close.
 */
public class StringBuilderWriter extends Writer
{
	private final StringBuilder buffer = new StringBuilder();

	/**
	 * The live buffer, not a copy: later writes keep appending to what the caller holds.
	 */
	public StringBuilder getBuffer()
	{
		return buffer;
	}

	@Override
	public void write(char[] characters, int offset, int length)
	{
		buffer.append(characters, offset, length);
	}

	@Override
	public void flush()
	{
	}

	@Override
	public void close()
	{
	}
}
