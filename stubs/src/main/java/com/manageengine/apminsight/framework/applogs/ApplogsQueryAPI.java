/*
 * Stand-in for the host's log analytics service: not part of the library. A log query is answered
 * from the log store of the host data (HOST_DATA/applogs/<query key>.json).
 */
package com.manageengine.apminsight.framework.applogs;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import hoststub.HostData;

public class ApplogsQueryAPI
{
	/**
	 * The log store's answer to the query, an object whose "values" are the result rows, or null
	 * when there is none. The answer is given as it stands, for any window and range of rows.
	 */
	public static JSONObject executeVulnerablityCountQuery(String query, Long[] timeWindow, String range) throws Exception
	{
		return (JSONObject) HostData.logAnswer(query);
	}

	/**
	 * The rows of HOST_DATA/applogs/KEY.json, KEY being the query's first word; null when none.
	 */
	public static JSONArray executeTraceQuery(String query, Long[] timePair) throws Exception
	{
		return (JSONArray) HostData.logAnswer(query);
	}
}
