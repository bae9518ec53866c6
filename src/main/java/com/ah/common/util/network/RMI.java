/*
 * Looks up the local host and caches it, its name and its address in static fields, each filled on
 * first request and reused afterwards; main prints the name.
 */
package com.ah.common.util.network;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class RMI
{
	static InetAddress localHost;

	protected static InetAddress getLocalHost() throws UnknownHostException
	{
		return null == localHost ? (localHost = InetAddress.getLocalHost()) : localHost;
	}

	public static String localHostName() throws UnknownHostException
	{
		return null == localHostName ? (localHostName = getLocalHost().getHostName()) : localHostName;
	}

	/**
	 * Public and writable, so a value set here before the first call is returned instead of a
	 * lookup.
	 */
	public static String localHostName;

	public static void main(String[] arguments) throws UnknownHostException
	{
		System.out.println(localHostName());
	}

	public static String localHostAddress() throws UnknownHostException
	{
		return null ==
			   localHostAddress ? (localHostAddress = getLocalHost().getHostAddress()) : localHostAddress;
	}

	protected static String localHostAddress;
}
