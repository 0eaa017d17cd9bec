/*
 * Stand-in for the host server's client utility API: not part of the library.
 * Ids of the monitors of a resource type that the current user may see.
 */
package com.manageengine.apminsight.client.util;

import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hoststub.HostData;

public class APMInsightClientUtilAPI
{
	public static List<Long> getUserSpecficResouces(RequestInfo requestInfo, String typeName) throws Exception
	{
		List<Long> ids = new ArrayList<>();
		for(Object[] row : HostData.rows("host.user.resources", typeName, InsightUtilApi.getActualUserId()))
		{
			ids.add(((Number) row[0]).longValue());
		}
		return ids;
	}

	public static Map convertMapKeysToLowerCase(Map map)
	{
		Map<Object, Object> result = new HashMap<>();
		for(Object key : map.keySet())
		{
			result.put(key instanceof String ? ((String) key).toLowerCase() : key, map.get(key));
		}
		return result;
	}
}
