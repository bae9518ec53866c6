/*
 * Filters and maps a source iterator. hasNext reads ahead past items that skip rejects, keeps the
 * next one in data and sets the next flag. next passes that item through decorate and clears the
 * flag. Subclasses override skip and decorate.
 */
package com.ah.common.util.iterable;

import java.util.Iterator;

public class IteratorDecorator<DATA, VIEW> implements Iterator<VIEW>
{
	protected IteratorDecorator(Iterator<? extends DATA> source)
	{
		iterator = source;
	}

	public IteratorDecorator(Iterable<? extends DATA> source)
	{
		this(source.iterator());
	}

	protected final DATA data()
	{
		return data = iterator.next();
	}

	protected boolean skip(DATA data)
	{
		return false;
	}

	DATA data;

	@Override
	public boolean hasNext()
	{
		// A buffered item answers at once, so calling hasNext twice in a row loses nothing.
		if (next)
			return true;

		for (; iterator.hasNext();)
			if (!skip(data()))
			{
				next = true;
				return true;
			}

		return false;
	}

	protected VIEW decorate(DATA data)
	{
		// Unchecked cast: the default treats each item as its own view, so DATA must be a VIEW
		// unless decorate is overridden.
		return (VIEW) data;
	}

	protected boolean next;

	@Override
	public VIEW next()
	{
		// Without a preceding hasNext the following source item is taken directly, so skip is not
		// applied to it, and an exhausted source throws from its own next.
		if (!next)
			return decorate(data());

		next = false;
		return decorate(data);
	}

	@Override
	public void remove()
	{
		iterator.remove();
	}

	protected Iterator<? extends DATA> iterator;
}
