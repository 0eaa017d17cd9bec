/*
 * Stand-in for the host server's shared cache: not part of the library. The servers read what is
 * cached here; an entry that is dropped is loaded afresh from the database by the next reader.
 * Kept in memory for the process.
 */
package com.manageengine.apminsight.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class APMInsightCacheAPI
{
	private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

	public static String getCacheKeyWithId(String prefix, Long id)
	{
		return prefix + "_" + id;
	}

	public static void addToCache(String key, String value)
	{
		CACHE.put(key, value);
	}

	public static void removeFromCache(String key)
	{
		CACHE.remove(key);
	}
}
