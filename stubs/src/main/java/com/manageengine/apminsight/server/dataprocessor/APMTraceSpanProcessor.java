/*
 * Stand-in for the host server's trace span helpers: not part of the library.
 */
package com.manageengine.apminsight.server.dataprocessor;

import com.manageengine.apminsight.common.util.StringUtils;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class APMTraceSpanProcessor
{
	/**
	 * One line per frame [class, function, file, line]: "(class)(function)(file:line)", or
	 * "(function)(file:line)" without a class; "" for no frames.
	 */
	public static String makeStackTraceFromData(JSONArray frames)
	{
		StringBuilder stacktrace = new StringBuilder();
		for(Object frame : frames)
		{
			JSONArray stack = (JSONArray) frame;
			if(!StringUtils.isEmptyString((String) stack.get(0)))
			{
				stacktrace.append('(').append(stack.get(0)).append(')');
			}
			stacktrace.append('(').append(stack.get(1)).append(")(").append(stack.get(2)).append(':').append(stack.get(3)).append(")\n");
		}
		return stacktrace.toString();
	}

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
