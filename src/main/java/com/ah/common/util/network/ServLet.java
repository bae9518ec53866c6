/*
 * Returns a request parameter's first value, or null when the array is null or empty or that value
 * is null or empty.
 */
package com.ah.common.util.network;

import com.ah.common.util.StringX;
import com.ah.common.util.iterable.ArrayX;

public final class ServLet
{
	public static String parameter(String[] value)
	{
		if (ArrayX.empty(value))
			return null;

		String parameter = value[0];

		return StringX.empty(parameter) ? null : parameter;
	}
}
