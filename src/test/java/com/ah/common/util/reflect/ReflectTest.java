/*
 * Checks that ClassX.newInstance creates a class from its name, and that Reflection.pseudo yields
 * a Function whose apply and default andThen both return null.
 */
package com.ah.common.util.reflect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.function.Function;

import org.junit.Test;

public class ReflectTest
{
	@Test
	public void newInstanceByName() throws Exception
	{
		StringBuilder buffer = ClassX.newInstance("java.lang.StringBuilder");

		assertEquals("", buffer.toString());
	}

	@Test
	public void pseudoAnswersNull()
	{
		Function<String, String> pseudo = Reflection.pseudo(Function.class);

		assertNull(pseudo.apply("a"));
		assertNull(pseudo.andThen(pseudo));
	}
}
