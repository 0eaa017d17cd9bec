/*
 * Stand-in for the host server's log analytics queries: not part of the library. The log store
 * is not rebuilt: a query is answered with the JSON given for its key in the host data folder.
 */
package com.manageengine.apminsight.framework.applogs;

import org.json.simple.JSONArray;

import hoststub.HostData;

public class ApplogsQueryAPI
{
	/**
	 * The rows of HOST_DATA/applogs/KEY.json, KEY being the query's first word; null when none.
	 */
	public static JSONArray executeTraceQuery(String query, Long[] timePair) throws Exception
	{
		return (JSONArray) HostData.logAnswer(query);
	}
}
