/*
 * Null-tolerant iterator access: iterator passes null through, iteratorNotEmpty also turns an
 * exhausted iterator into null, and first returns the first element or null. A null first element
 * and an empty iterable give the same null.
 */
package com.ah.common.util.iterable;

import java.util.Iterator;

public class IterableX
{
	public static <T> Iterator<T> iterator(Iterable<T> collection)
	{
		return null == collection ? null : collection.iterator();
	}

	public static <T> Iterator<T> iteratorNotEmpty(Iterable<T> iterable)
	{
		Iterator<T> iterator = iterator(iterable);

		return IteratorX.empty(iterator) ? null : iterator;
	}

	public static <T> T first(Iterable<T> iterable)
	{
		Iterator<T> iterator = iteratorNotEmpty(iterable);

		return null == iterator ? null : iterator.next();
	}
}
