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
		// Each call fetches a fresh element through get, so hasNext and next each call get once.
		return IteratorX.class != get();
	}

	@Override
	public T next()
	{
		try
		{
			return (T) get();
		}
		finally
		{
			// Resets the slot after every next, even when get throws.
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
