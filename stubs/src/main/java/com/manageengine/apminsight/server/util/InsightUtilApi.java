/*
 * Stand-in for the host server's utility API: not part of the library. Settings come from
 * host.properties and monitors from the H2 tables of the host data.
 */
package com.manageengine.apminsight.server.util;

import com.manageengine.apminsight.client.util.APMInsightClientUtilAPI;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.dao.ResourceType;

import java.util.List;

import hoststub.HostData;

public class InsightUtilApi
{
	public static long getActualUserId()
	{
		return Long.parseLong(HostData.setting("user.id", "1"));
	}

	public static Integer getUserResourceLimit()
	{
		return Integer.valueOf(HostData.setting("user.resource.limit", "1000"));
	}

	public static boolean isAppLogsEnabled()
	{
		return Boolean.parseBoolean(HostData.setting("applogs.enabled", "false"));
	}

	/**
	 * Whether the id is a monitor of that type (of any type when the type is null).
	 */
	public static boolean isApminsightMonitor(long id, ResourceType type) throws Exception
	{
		String query = SQLQueryAPI.getSQLString("host.monitor.exists", new Object[]{id, type});
		return StringUtils.getAsLong(SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter())) > 0;
	}

	public static List<Long> getAllApplicationIds() throws Exception
	{
		return APMInsightClientUtilAPI.getUserSpecficResouces(null, ResourceType.APPLICATION.getName());
	}

	/**
	 * The log store's answer to a log query, found by the query's key: the rows of
	 * HOST_DATA/applogs/KEY.json, or null when there is none.
	 */
	public static org.json.simple.JSONArray queryDataFromAppLogs(String logType, Long[] timePair, String order, String query) throws Exception
	{
		return (org.json.simple.JSONArray) HostData.logAnswer(query);
	}
}
