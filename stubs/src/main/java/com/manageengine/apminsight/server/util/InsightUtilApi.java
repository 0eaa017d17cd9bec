/*
 * Stand-in for the host server's utility API: not part of the library. Settings come from
 * host.properties and monitors from the H2 tables of the host data.
 */
package com.manageengine.apminsight.server.util;

import com.manageengine.apminsight.client.util.APMInsightClientUtilAPI;
import com.manageengine.apminsight.collector.operation.Operation;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.APMRequestAttribute;
import com.manageengine.apminsight.server.dao.ResourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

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

	// Span ingestion: the agent's request, its keys, the application's agent configuration and
	// the log store's writes.

	public static String getStreamData(HttpServletRequest request, Operation operation) throws Exception
	{
		return request.getReader().lines().collect(Collectors.joining("\n"));
	}

	/**
	 * The instance an agent key stands for (table AGENT_KEYS); an unknown key is refused.
	 */
	public static Long getIdFromMappedKey(String agentKey)
	{
		Long instanceId = getInstanceIdFromMappedKey(agentKey);
		if(instanceId == null)
		{
			throw new IllegalArgumentException("No instance for agent key " + agentKey);
		}
		return instanceId;
	}

	/**
	 * The instance an agent key stands for, or null when the key is unknown.
	 */
	public static Long getInstanceIdFromMappedKey(String agentKey)
	{
		try
		{
			Object id = SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("host.agent.instance", new Object[]{agentKey}), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
			return id == null ? null : ((Number) id).longValue();
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Monitor status by id (table MONITOR_STATUS; 0 is active); an id without a row is left out.
	 */
	public static HashMap<Long, Long> getMonitorStatus(List<Long> ids) throws Exception
	{
		HashMap<Long, Long> statuses = new HashMap<>();
		for(Long id : ids)
		{
			Object status = SQLQueryAPI.getFirstValue(SQLQueryAPI.getSQLString("host.monitor.status", new Object[]{id}), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
			if(status != null)
			{
				statuses.put(id, ((Number) status).longValue());
			}
		}
		return statuses;
	}

	/**
	 * The application's agent configuration (table AGENT_CONFIGS): {"agent_specific_info": {...},
	 * "agent_config": {...}}, or null when it has none.
	 */
	public static JSONObject getProfileIdForApplication(long applicationId) throws Exception
	{
		List<Object[]> rows = HostData.rows("host.agent.config", applicationId);
		if(rows.isEmpty())
		{
			return null;
		}
		JSONObject config = new JSONObject();
		config.put("agent_specific_info", new JSONParser().parse((String) rows.get(0)[0]));
		config.put("agent_config", new JSONParser().parse((String) rows.get(0)[1]));
		return config;
	}

	/**
	 * The request attributes of the application (table REQUEST_ATTRIBUTES), when the user may see it.
	 */
	public static List<APMRequestAttribute> getRequestAttributesForApplication(long applicationId, Long userId) throws Exception
	{
		List<APMRequestAttribute> attributes = new ArrayList<>();
		for(Object[] row : HostData.rows("host.request.attributes", applicationId, userId))
		{
			attributes.add(new APMRequestAttribute(row));
		}
		return attributes;
	}

	/**
	 * Whether the user is one of the setting alltraces.users (a comma list of user ids).
	 */
	public static boolean isAllTracesEnabledForUser(Long userId)
	{
		return Arrays.asList(HostData.setting("alltraces.users", "").split(",")).contains(String.valueOf(userId));
	}

	public static void insertDataToAppLogs(String logType, JSONArray rows)
	{
		HostData.writeLog(logType, rows);
	}

	public static void insertSpanEventsToFunnel(JSONArray events)
	{
		HostData.writeLog("funnel", events);
	}

	/**
	 * The answer of a log analytics script: HOST_DATA/applogs/KEY.json (KEY being the query's
	 * first word) holds the script's buckets under the field they are grouped by, and under
	 * "timeslices" for a script with no grouping. Grouped buckets are sorted by the sort field's
	 * value in the given order and cut to the row count. The answer has the script's shape,
	 * tableValues[0].by_entityid.buckets or tableValues[0].timeslices.buckets; it is empty when
	 * the log store has none.
	 */
	public static JSONObject getApplogsScriptResponseData(RequestInfo requestInfo, String scriptId, String query,
			String range, String size, String sortField, Object arg6, Object arg7, Object arg8, String page, String count, String order, String groupBy, Object arg13,
			String interval) throws Exception
	{
		JSONObject response = new JSONObject();
		boolean grouped = !StringUtils.isEmptyString(groupBy);
		Object answer = HostData.logAnswer(query);
		Object given = answer instanceof Map ? ((Map<?, ?>) answer).get(grouped ? groupBy : "timeslices") : null;
		if(!(given instanceof List))
		{
			return response;
		}
		List<Object> buckets = new ArrayList<>((List<?>) given);
		if(grouped)
		{
			Comparator<Object> bySortField = Comparator.comparingDouble(bucket -> metricValue(bucket, sortField));
			buckets.sort("desc".equals(order) ? bySortField.reversed() : bySortField);
			int rows = StringUtils.getAsInteger(count);
			if(rows > 0 && buckets.size() > rows)
			{
				buckets = buckets.subList(0, rows);
			}
		}
		JSONArray bucketArray = new JSONArray();
		bucketArray.addAll(buckets);
		JSONObject aggregation = new JSONObject();
		aggregation.put("buckets", bucketArray);
		JSONObject tableValue = new JSONObject();
		tableValue.put(grouped ? "by_entityid" : "timeslices", aggregation);
		JSONArray tableValues = new JSONArray();
		tableValues.add(tableValue);
		response.put("tableValues", tableValues);
		return response;
	}

	/**
	 * A bucket's metric: a plain value or an object holding "value".
	 */
	private static double metricValue(Object bucket, String field)
	{
		Object value = ((Map<?, ?>) bucket).get(field);
		return StringUtils.getAsDouble(value instanceof Map ? ((Map<?, ?>) value).get("value") : value);
	}

	/**
	 * The host data keeps environments as plain text, so the stored value is returned as it is.
	 */
	public static String getDecryptedValue(long resourceId, String value)
	{
		return value;
	}

	/**
	 * This host is one deployment, of the SITE24X7 flavour.
	 */
	public static InsightUtil.COLLECTORNAME getCollectorName()
	{
		return InsightUtil.COLLECTORNAME.SITE24X7;
	}

	/**
	 * The log store's answer to a log query, found by the query's key: the rows of
	 * HOST_DATA/applogs/KEY.json, or null when there is none.
	 */
	public static JSONArray queryDataFromAppLogs(String logType, Long[] timePair, String order, String query) throws Exception
	{
		return (JSONArray) HostData.logAnswer(query);
	}
}
