/*
 * Stand-in for the host server's stored-data lookups: not part of the library. Each lookup reads
 * the H2 tables of the host data.
 */
package com.manageengine.apminsight.server.db;

import com.manageengine.apminsight.server.dao.AgentConfig;
import com.manageengine.apminsight.server.dao.ApplicationInfo;
import com.manageengine.apminsight.server.dao.InstanceInfo;
import com.manageengine.apminsight.server.dao.TransactionType;
import com.manageengine.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONObject;

import hoststub.HostData;

public class APMInsightDBUtil
{
	public static ApplicationInfo getApplicationInfo(long applicationId) throws Exception
	{
		List<Object[]> rows = HostData.rows("host.application.info", applicationId);
		return rows.isEmpty() ? null : toApplicationInfo(rows.get(0));
	}

	public static Map<Long, ApplicationInfo> getAllApplicationInfo() throws Exception
	{
		Map<Long, ApplicationInfo> result = new LinkedHashMap<>();
		for(Object[] row : HostData.rows("host.all.applications"))
		{
			ApplicationInfo info = toApplicationInfo(row);
			result.put(info.getApplicationId(), info);
		}
		return result;
	}

	public static ApplicationInfo getApplicationInfoForInsId(Long instanceId) throws Exception
	{
		return getApplicationInfo(getAppIdForInsId(instanceId));
	}

	public static InstanceInfo getInstanceInfoForInsId(long instanceId) throws Exception
	{
		List<Object[]> rows = HostData.rows("host.instance.info", instanceId);
		if(rows.isEmpty())
		{
			throw new IllegalArgumentException("No instance " + instanceId);
		}
		return new InstanceInfo(rows.get(0));
	}

	public static Long getAppIdForInsId(long instanceId) throws Exception
	{
		return getInstanceInfoForInsId(instanceId).getApplicationId();
	}

	private static ApplicationInfo toApplicationInfo(Object[] row) throws Exception
	{
		List<InstanceInfo> instances = new ArrayList<>();
		for(Object[] instanceRow : HostData.rows("host.instances.of.app", row[0]))
		{
			instances.add(new InstanceInfo(instanceRow));
		}
		return new ApplicationInfo(row, instances);
	}


	public static JSONObject getApplicationNames(List<Long> appIds) throws Exception
	{
		return applicationColumn(appIds, 1);
	}

	public static JSONObject getInstanceTypeByAppId(List<Long> appIds) throws Exception
	{
		return applicationColumn(appIds, 2);
	}

	/**
	 * The agent version of each application's first instance, keyed by the id as text.
	 */
	public static JSONObject getAgentVersionByAppId(List<Long> appIds) throws Exception
	{
		JSONObject versions = new JSONObject();
		for(Long appId : appIds)
		{
			List<Object[]> instances = HostData.rows("host.instances.of.app", appId);
			if(!instances.isEmpty())
			{
				versions.put(appId.toString(), instances.get(0)[5]);
			}
		}
		return versions;
	}

	/**
	 * Each vulnerable dependency (one that a CVE affects) in use in the window, with the ids of the
	 * applications using it.
	 */
	public static Map<String, Set<String>> getVulDepIds(Long[] timeWindow) throws Exception
	{
		return vulnerableUsage(timeWindow, 2, 0);
	}

	/**
	 * Each application using a vulnerable dependency in the window, with the dependency ids.
	 */
	public static Map<String, Set<String>> getVulAppIds(Long[] timeWindow) throws Exception
	{
		return vulnerableUsage(timeWindow, 0, 2);
	}

	/**
	 * The applications that have ever used one of the dependencies, in id order; none for null.
	 * The first argument, null from the library, is not used.
	 */
	public static List<Long> getAppIdsByDepIds(Object context, Set<String> depIds) throws Exception
	{
		Set<Long> appIds = new TreeSet<>();
		for(String depId : depIds == null ? new TreeSet<String>() : depIds)
		{
			for(Object[] row : HostData.rows("avm.apps.of.dependency", Long.valueOf(depId)))
			{
				appIds.add(((Number) row[0]).longValue());
			}
		}
		return new ArrayList<>(appIds);
	}

	/**
	 * Each vulnerable dependency the application used in the window, with its close time: -1 while
	 * one of its instances still uses it, else the latest close. The first argument is not used.
	 */
	public static Map<String, Long> getVulDepIdsByAppId(Object context, Long appId, Long[] timeWindow) throws Exception
	{
		return closeTimes(timeWindow, 0, appId);
	}

	/**
	 * As getVulDepIdsByAppId, for one instance.
	 */
	public static Map<String, Long> getVulDepIdsByInstanceId(Object context, Long instanceId, Long[] timeWindow) throws Exception
	{
		return closeTimes(timeWindow, 1, instanceId);
	}

	private static JSONObject applicationColumn(List<Long> appIds, int column) throws Exception
	{
		JSONObject values = new JSONObject();
		for(Long appId : appIds)
		{
			for(Object[] row : HostData.rows("host.application.info", appId))
			{
				values.put(appId.toString(), row[column]);
			}
		}
		return values;
	}

	/**
	 * Rows of avm.vulnerable.usage: application id, instance id, dependency id, close time.
	 */
	private static Map<String, Set<String>> vulnerableUsage(Long[] timeWindow, int keyColumn, int valueColumn) throws Exception
	{
		Map<String, Set<String>> result = new LinkedHashMap<>();
		for(Object[] row : HostData.rows("avm.vulnerable.usage", timeWindow[0], timeWindow[1]))
		{
			result.computeIfAbsent(row[keyColumn].toString(), k -> new LinkedHashSet<>()).add(row[valueColumn].toString());
		}
		return result;
	}

	private static Map<String, Long> closeTimes(Long[] timeWindow, int idColumn, Long id) throws Exception
	{
		Map<String, Long> result = new LinkedHashMap<>();
		for(Object[] row : HostData.rows("avm.vulnerable.usage", timeWindow[0], timeWindow[1]))
		{
			if(((Number) row[idColumn]).longValue() == id)
			{
				result.merge(row[2].toString(), ((Number) row[3]).longValue(), (a, b) -> a == -1 || b == -1 ? -1L : Math.max(a, b));
			}
		}
		return result;
	}

	// Span ingestion.

	/**
	 * Whether all traces are kept for the application: so when the signed-in user has the feature.
	 */
	public static boolean isAllTracesEnabled(ApplicationInfo applicationInfo, Object instanceInfo, Object agentConfig)
	{
		return InsightUtilApi.isAllTracesEnabledForUser(InsightUtilApi.getActualUserId());
	}

	/**
	 * The application's stored transactions: id (as text) to the JSON of its TransactionInfo.
	 */
	public static Map<String, String> getAllTransactionsByApp(Long applicationId)
	{
		try
		{
			return getAllTransactionsByApp(applicationId, null, false);
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot read the transactions of " + applicationId, e);
		}
	}

	/**
	 * As above, of one type (all types for null). The flag is the host's lookup option, which the
	 * stand-in's one store does not need.
	 */
	public static Map<String, String> getAllTransactionsByApp(Long applicationId, TransactionType type, boolean flag) throws Exception
	{
		Map<String, String> result = new LinkedHashMap<>();
		for(Object[] row : HostData.rows("host.transactions.of.app", applicationId, type))
		{
			JSONObject txn = new JSONObject();
			txn.put("transactionId", row[0]);
			txn.put("transactionName", row[1]);
			result.put(String.valueOf(row[0]), txn.toJSONString());
		}
		return result;
	}

	/**
	 * The application's key transaction configurations: configuration id (as text) to the JSON of
	 * its KeyTransactionInfo.
	 */
	public static Map<String, String> getAllKeyTxnInfoByApp(Long applicationId)
	{
		Map<String, String> result = new LinkedHashMap<>();
		try
		{
			for(Object[] row : HostData.rows("host.key.transactions.of.app", applicationId))
			{
				JSONObject config = new JSONObject();
				config.put("transactionId", row[1]);
				result.put(String.valueOf(row[0]), config.toJSONString());
			}
		}
		catch(Exception e)
		{
			throw new IllegalStateException("Cannot read the key transactions of " + applicationId, e);
		}
		return result;
	}

	public static List<Long> getKeyTxnIds(Long applicationId) throws Exception
	{
		List<Long> result = new ArrayList<>();
		for(Object[] row : HostData.rows("host.key.transactions.of.app", applicationId))
		{
			result.add(((Number) row[1]).longValue());
		}
		return result;
	}

	/**
	 * The agent settings of an instance from INSTANCE_AGENT_CONFIG; an instance with no row, or a failed
	 * read, has the defaults (the host is shown, not the port).
	 */
	public static AgentConfig getAgentConfigForInstanceId(long instanceId)
	{
		try
		{
			List<Object[]> rows = HostData.rows("host.instance.agent.config", instanceId);
			return new AgentConfig(!rows.isEmpty() && Boolean.TRUE.equals(rows.get(0)[0]));
		}
		catch(Exception e)
		{
			return new AgentConfig(false);
		}
	}
}
