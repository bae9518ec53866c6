/*
 * Checks that RMI.localHostName matches the JDK's local host name, and which parameter arrays
 * ServLet.parameter turns into null.
 */
package com.ah.common.util.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;

import com.ah.common.util.StringX;

import org.junit.Test;

public class NetworkTest
{
	@Test
	public void localHostName() throws Exception
	{
		assertEquals(InetAddress.getLocalHost().getHostName(), RMI.localHostName());
	}

	@Test
	public void parameterTakesFirstNonEmptyValue()
	{
		assertNull(ServLet.parameter(null));
		assertNull(ServLet.parameter(StringX.EMPTY_ARRAY));
		// An empty first value gives null here, although "b" follows it.
		assertNull(ServLet.parameter(new String[] {"", "b"}));
		assertEquals("a", ServLet.parameter(new String[] {"a", "b"}));
	}
}
