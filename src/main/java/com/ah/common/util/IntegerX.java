/*
 * Holds a mutable int and a shared boxed Long zero.
 */
package com.ah.common.util;

public class IntegerX
{
	public int value;

	public static final Long LONG0 = Long.valueOf(0L);
}
