/*
 * Exercises the collection helpers that accept null and two iterator base classes, checking that
 * calling hasNext twice, or testing for emptiness first, loses no element.
 */
package com.ah.common.util.iterable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class IterableTest
{
	@Test
	public void indexFindsLastMatch()
	{
		// 2 sits at indexes 1 and 3, and the later index is returned; a value that is absent gives
		// -1.
		assertEquals(3, ArrayX.index(2, new long[] {1, 2, 3, 2}));
		assertEquals(-1, ArrayX.index(4, new long[] {1, 2, 3, 2}));
	}

	@Test
	public void addPadsWithNulls()
	{
		List<Object> list = new ArrayList<>(Arrays.asList("a"));

		// Starting at index 1 of a one-element list, "d" ends at index 3 and the two slots between
		// are filled with null.
		CollectionX.add(list, list.size(), 3, "d");

		assertEquals(Arrays.asList("a", null, null, "d"), list);
	}

	@Test
	public void first()
	{
		assertEquals("a", IterableX.first(Arrays.asList("a", "b")));
		assertNull(IterableX.first(Collections.emptyList()));
		assertNull(IterableX.first(null));
	}

	@Test
	public void mapOnNull()
	{
		assertNull(MapX.get(null, "a"));
		assertFalse(MapX.containsKey(null, "a"));
		assertEquals(1, (int) MapX.get(Collections.singletonMap("a", 1), "a"));
		assertTrue(MapX.containsKey(Collections.singletonMap("a", 1), "a"));
	}

	private static List<Object> drain(Iterator<?> iterator)
	{
		List<Object> list = new ArrayList<>();

		// hasNext is called twice per step, so an iterator that advanced on each call would drop
		// elements and fail the comparison.
		while (iterator.hasNext() && iterator.hasNext())
			list.add(iterator.next());

		return list;
	}

	@Test
	public void iteratorXKeepsEachElement()
	{
		Iterator<Integer> iterator = new IteratorX<Integer>()
		{
			int i;

			@Override
			protected Object get()
			{
				// Values 0 to 3 come first; at 4 the base get is used, and the expected list shows
				// that this ends the iteration.
				return 4 == i ? super.get() : i++;
			}
		};

		assertEquals(Arrays.asList(0, 1, 2, 3), drain(iterator));
	}

	@Test
	public void decoratorKeepsFirstItemAfterEmptinessCheck()
	{
		Iterable<Integer> odd = () -> new IteratorDecorator<Integer, Integer>(Arrays.asList(0, 1, 2, 3, 5))
		{
			@Override
			protected boolean skip(Integer data)
			{
				return 0 == data % 2;
			}
		};

		// Even numbers are skipped, so 0 is dropped, and 1 must still come first after
		// iteratorNotEmpty has looked ahead.
		assertEquals(Arrays.asList(1, 3, 5), drain(IterableX.iteratorNotEmpty(odd)));
	}
}
