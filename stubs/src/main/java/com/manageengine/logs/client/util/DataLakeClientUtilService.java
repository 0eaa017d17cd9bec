/*
 * Stand-in for the host server's log analytics client service: not part of the library. The
 * current status of each application monitor comes from the applications' rows of the H2 table
 * MONITOR_STATUS.
 */
package com.manageengine.logs.client.util;


import java.util.HashMap;
import java.util.Map;

import hoststub.HostData;

public class DataLakeClientUtilService
{
	private static final DataLakeClientUtilService INSTANCE = new DataLakeClientUtilService();

	public static DataLakeClientUtilService getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The current monitor status code of every application that has one, by application id.
	 */
	public Map<Long, Integer> getCassStatusForApps() throws Exception
	{
		Map<Long, Integer> status = new HashMap<>();
		for(Object[] row : HostData.rows("host.app.monitor.status"))
		{
			status.put(((Number) row[0]).longValue(), ((Number) row[1]).intValue());
		}
		return status;
	}
}
