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
	 * The agent settings of an instance from AGENT_CONFIG; an instance with no row, or a failed
	 * read, has the defaults (the host is shown, not the port).
	 */
	public static com.manageengine.apminsight.server.dao.AgentConfig getAgentConfigForInstanceId(long instanceId)
	{
		try
		{
			List<Object[]> rows = rows("host.agent.config", instanceId);
			return new com.manageengine.apminsight.server.dao.AgentConfig(!rows.isEmpty() && Boolean.TRUE.equals(rows.get(0)[0]));
		}
		catch(Exception e)
		{
			return new com.manageengine.apminsight.server.dao.AgentConfig(false);
		}
	}
}
