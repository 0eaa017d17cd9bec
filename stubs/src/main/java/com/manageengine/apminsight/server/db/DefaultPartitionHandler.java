/*
 * Stand-in for the host server's partition handler: not part of the library. Each table family
 * is one table, so every range spans one table.
 */
package com.manageengine.apminsight.server.db;

import com.manageengine.apminsight.framework.datamgmt.DataType;

public class DefaultPartitionHandler
{
	public static String[] getTables(PartitionContext context, Long start, Long end)
	{
		return new String[]{context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId())};
	}
}
