/*
 * Builds dynamic proxies that implement given interfaces and route each call to a handler.
 */
package com.ah.common.util.reflect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * 基于`java.lang.reflect.Proxy`的反射工具类
 *
 */
public class Reflection
{
	static <T> T proxy(Class l, InvocationHandler h,
										 Class<T>... t) {return (T) Proxy.newProxyInstance(l.getClassLoader(), t, h);}

	public static <T> T proxy(InvocationHandler h, Class<T> t) {return proxy(t, h, t);}

	/**
	 * Answers every call with null, so a proxied method with a primitive return type throws a
	 * NullPointerException.
	 */
	private static InvocationHandler NULL =
					new InvocationHandler() {	public Object invoke( Object p, Method m, Object[] args )	{return null;}};

	public static <T> T pseudo(Class<T> t) {return proxy(NULL, t);}
}
