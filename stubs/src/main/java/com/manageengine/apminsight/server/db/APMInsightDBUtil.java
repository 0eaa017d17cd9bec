/*
 * Stand-in for the host server's stored-data lookups: not part of the library. Each lookup reads
 * the H2 tables of the host data.
 */
package com.manageengine.apminsight.server.db;

import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.dao.ApplicationInfo;
import com.manageengine.apminsight.server.dao.InstanceInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class APMInsightDBUtil
{
	public static ApplicationInfo getApplicationInfo(long applicationId) throws Exception
	{
		List<Object[]> rows = rows("host.application.info", applicationId);
		return rows.isEmpty() ? null : toApplicationInfo(rows.get(0));
	}

	public static Map<Long, ApplicationInfo> getAllApplicationInfo() throws Exception
	{
		Map<Long, ApplicationInfo> result = new LinkedHashMap<>();
		for(Object[] row : rows("host.all.applications"))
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
		List<Object[]> rows = rows("host.instance.info", instanceId);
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
		for(Object[] instanceRow : rows("host.instances.of.app", row[0]))
		{
			instances.add(new InstanceInfo(instanceRow));
		}
		return new ApplicationInfo(row, instances);
	}

	static List<Object[]> rows(String key, Object... params) throws Exception
	{
		return SQLQueryAPI.getAsListOfArray(SQLQueryAPI.getSQLString(key, params), SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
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
	public static Map<String, String> getAllTransactionsByApp(Long applicationId, com.manageengine.apminsight.server.dao.TransactionType type, boolean flag) throws Exception
	{
		Map<String, String> result = new LinkedHashMap<>();
		for(Object[] row : rows("host.transactions.of.app", applicationId, type))
		{
			org.json.simple.JSONObject txn = new org.json.simple.JSONObject();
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
			for(Object[] row : rows("host.key.transactions.of.app", applicationId))
			{
				org.json.simple.JSONObject config = new org.json.simple.JSONObject();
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
		for(Object[] row : rows("host.key.transactions.of.app", applicationId))
		{
			result.add(((Number) row[1]).longValue());
		}
		return result;
	}
}
