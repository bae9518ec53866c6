/*
 * Searches a long array from its end, so index gives the last position holding the value or -1. It
 * also tells whether an object array is null or empty.
 */
package com.ah.common.util.iterable;

public final class ArrayX
{
	public static int index(long component, long[] array)
	{
		for (int index = array.length; 0 != index--;)
			if (component == array[index])
				return index;

		return -1;
	}

	public static boolean empty(Object[] a)
	{
		return null == a || 0 == a.length;
	}
}
