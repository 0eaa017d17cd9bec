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
	 * The answer of a log analytics script: HOST_DATA/applogs/KEY.json (KEY being the query's
	 * first word) holds the script's buckets under the field they are grouped by, and under
	 * "timeslices" for a script with no grouping. Grouped buckets are sorted by the sort field's
	 * value in the given order and cut to the row count. The answer has the script's shape,
	 * tableValues[0].by_entityid.buckets or tableValues[0].timeslices.buckets; it is empty when
	 * the log store has none.
	 */
	public static org.json.simple.JSONObject getApplogsScriptResponseData(com.manageengine.apminsight.server.RequestInfo requestInfo, String scriptId, String query,
			String range, String size, String sortField, Object arg6, Object arg7, Object arg8, String page, String count, String order, String groupBy, Object arg13,
			String interval) throws Exception
	{
		org.json.simple.JSONObject response = new org.json.simple.JSONObject();
		boolean grouped = !StringUtils.isEmptyString(groupBy);
		Object answer = HostData.logAnswer(query);
		Object given = answer instanceof java.util.Map ? ((java.util.Map<?, ?>) answer).get(grouped ? groupBy : "timeslices") : null;
		if(!(given instanceof List))
		{
			return response;
		}
		List<Object> buckets = new java.util.ArrayList<>((List<?>) given);
		if(grouped)
		{
			java.util.Comparator<Object> bySortField = java.util.Comparator.comparingDouble(bucket -> metricValue(bucket, sortField));
			buckets.sort("desc".equals(order) ? bySortField.reversed() : bySortField);
			int rows = StringUtils.getAsInteger(count);
			if(rows > 0 && buckets.size() > rows)
			{
				buckets = buckets.subList(0, rows);
			}
		}
		org.json.simple.JSONArray bucketArray = new org.json.simple.JSONArray();
		bucketArray.addAll(buckets);
		org.json.simple.JSONObject aggregation = new org.json.simple.JSONObject();
		aggregation.put("buckets", bucketArray);
		org.json.simple.JSONObject tableValue = new org.json.simple.JSONObject();
		tableValue.put(grouped ? "by_entityid" : "timeslices", aggregation);
		org.json.simple.JSONArray tableValues = new org.json.simple.JSONArray();
		tableValues.add(tableValue);
		response.put("tableValues", tableValues);
		return response;
	}

	/**
	 * A bucket's metric: a plain value or an object holding "value".
	 */
	private static double metricValue(Object bucket, String field)
	{
		Object value = ((java.util.Map<?, ?>) bucket).get(field);
		return StringUtils.getAsDouble(value instanceof java.util.Map ? ((java.util.Map<?, ?>) value).get("value") : value);
	}
}
