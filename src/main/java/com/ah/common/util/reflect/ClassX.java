/*
 * Loads a class by name and creates an instance through its no-argument constructor.
 */
package com.ah.common.util.reflect;

/**
 * 扩展`Class`类的工具类
 */
public class ClassX
{
	public static <T> T newInstance(String n) throws Exception
	{
		return (T) Class.forName(n).newInstance();
	}
}
