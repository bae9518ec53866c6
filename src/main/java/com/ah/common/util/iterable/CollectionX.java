/*
 * Null-tolerant collection checks and removal, and an add that pads with nulls.
 */
package com.ah.common.util.iterable;

import java.util.Collection;

public class CollectionX
{
	public static boolean empty(Collection collection)
	{
		return null == collection || collection.isEmpty();
	}

	public static void clear(Collection collection)
	{
		if (null != collection)
			collection.clear();
	}

	public static boolean remove(Collection collection, Object object)
	{
		return null != collection && collection.remove(object);
	}

	/**
	 * Appends n nulls, then object; n must not be negative. Example: add(list, 3, 5, x) on a
	 * three-element list pads two nulls, so x lands at index 5.
	 */
	public static void add(int n, Object object, Collection collection)
	{
		while (0 != n--)
			collection.add(null);

		collection.add(object);
	}

	public static void add(Collection collection, int collection_size, int index, Object object)
	{
		add(index - collection_size, object, collection);
	}
}
