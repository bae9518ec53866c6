/*
 * Null-tolerant string checks and StringBuilder reset helpers, plus an escaper: iterate(String)
 * replaces each of ten special characters with '$' and a digit. The escaper builds output in the
 * buffer field only from the first replaced character on. The length field marks how much of the
 * source is already copied. Neither field is ever reset, so one instance serves one call.
 */
package com.ah.common.util;

public class StringX
{
	public static final String EMPTY = "";

	public static final String[] EMPTY_ARRAY = new String[0];
	public static final String[] NULL = {null};

	public static boolean empty(String string)
	{
		return null == string || string.isEmpty();
	}

	public static StringBuilder clear(StringBuilder buffer, int length)
	{
		buffer.setLength(length);
		return buffer;
	}

	public static StringBuilder clear(StringBuilder buffer)
	{
		return clear(buffer, 0);
	}

	public static StringBuilder replace(StringBuilder buffer, String with)
	{
		return clear(buffer).append(with);
	}

	protected StringBuilder buffer;

	protected final StringBuilder append(String source, int end, char append)
	{
		return buffer.append(source.substring(length, end)).append(append);
	}

	String append(String source, int end)
	{
		// No buffer means nothing was escaped and the source itself is returned; when length
		// equals end the last character was escaped and no tail remains to copy.
		return null == buffer ? source : (end != length ? buffer.append(source.substring(length)) : buffer).toString();
	}

	/**
	 * '$' is escaped too, so every '$' in the output starts an escape; '\0' means the character is
	 * copied unchanged.
	 */
	protected char iterate(char c)
	{
		switch (c)
		{
			case '$':
				return '0';
			case '\\':
				return '1';
			case '/':
				return '2';
			case ':':
				return '3';
			case '*':
				return '4';
			case '?':
				return '5';
			case '"':
				return '6';
			case '<':
				return '7';
			case '>':
				return '8';
			case '|':
				return '9';
			default:
				return '\0';
		}
	}

	/**
	 * Initial capacity is twice the source length minus the first escape's index, e.g. 10 for a
	 * 5-character source escaped at index 0.
	 */
	protected int buffer(int end, int protect)
	{
		return (end << 1) - protect;
	}

	protected void append(char insert, String source, int end)
	{
		append(source, end, '$').append(insert);
	}

	protected int length;

	/**
	 * Example "a:b": ':' at index 1 maps to '3', the buffer gets capacity 5, "a" and "$3" are
	 * appended and length becomes 2; the tail "b" is added last, giving "a$3b".
	 */
	public final String iterate(String source)
	{
		int end = source.length();

		for (int i = 0; end != i; i++)
		{
			char insert = iterate(source.charAt(i));

			if ('\0' != insert)
			{
				if (null == buffer)
					buffer = new StringBuilder(buffer(end, i));

				append(insert, source, i);

				length = i + 1;
			}
		}

		return append(source, end);
	}

	public static final String UTF8 = "UTF-8";
}
