package com.ah.common.util.iterable;

import java.util.Enumeration;
import java.util.Iterator;

public class IteratorX<T> implements Iterator<T>
{
	/**
	 * An iterator that never has elements.
	 */
	public static final Iterator PSEUDO = new IteratorX()
	{
		@Override
		public boolean hasNext()
		{
			return false;
		}
	};

	/**
	 * Subclasses return the next element; this default returns the class object, which hasNext
	 * reads as the end marker.
	 */
	protected Object get()
	{
		return next = IteratorX.class;
	}

	protected Object next = PSEUDO;

	@Override
	public boolean hasNext()
	{
		// Fetches through get only when no element is kept, so repeated calls lose nothing.
		if (PSEUDO == next)
			next = get();

		return IteratorX.class != next;
	}

	@Override
	public T next()
	{
		try
		{
			return (T) (PSEUDO == next ? get() : next);
		}
		finally
		{
			// Empties the kept element after every next, even when get throws.
			next = PSEUDO;
		}
	}

	@Override
	public void remove()
	{
	}

	public static boolean empty(Iterator iterator)
	{
		return null == iterator || !iterator.hasNext();
	}

	public static <T> Enumeration<T> EnumerationAdapter(final Iterator<T> adaptee)
	{
		return null == adaptee ? null : new Enumeration<T>()
		{
			@Override
			public boolean hasMoreElements()
			{
				return adaptee.hasNext();
			}

			@Override
			public T nextElement()
			{
				return adaptee.next();
			}
		};
	}
}
