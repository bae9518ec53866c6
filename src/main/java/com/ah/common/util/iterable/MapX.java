/*
 * Null-tolerant map lookups, and a put keyed by a QName with only a local part; that put does not
 * accept a null map.
 */
package com.ah.common.util.iterable;

import java.util.Map;

import javax.xml.namespace.QName;

public class MapX
{
	public static boolean containsKey(Map map, Object key)
	{
		return null != map && map.containsKey(key);
	}

	public static <T> T putQualifiedLocal(Map<QName, T> map, String key, T value)
	{
		return map.put(new QName(key), value);
	}

	public static <VALUE> VALUE get(Map<?, VALUE> map, Object key)
	{
		return null == map ? null : map.get(key);
	}
}
