/*
 * Stand-in for the host server's trace span helpers: not part of the library.
 */
package com.manageengine.apminsight.server.dataprocessor;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class APMTraceSpanProcessor
{
	/**
	 * The map as the log store keeps nested fields: a list of {"Key", "Value"} entries.
	 */
	public static JSONArray formatParams(Map params)
	{
		JSONArray entries = new JSONArray();
		for(Object key : params.keySet())
		{
			JSONObject entry = new JSONObject();
			entry.put("Key", key);
			entry.put("Value", params.get(key));
			entries.add(entry);
		}
		return entries;
	}
}
