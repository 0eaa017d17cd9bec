/*
 * Stand-in for the host server's partition handler: not part of the library. Each table family
 * is one table, so every range spans one table. The host keeps each application's rows apart, so
 * for a context with an application the table is narrowed to that application's instances, and
 * picks one table a day, so for a given range it is narrowed to the rows of the UTC days it touches.
 */
package com.manageengine.apminsight.server.db;

import com.manageengine.apminsight.framework.datamgmt.DataType;

import hoststub.HostData;

public class DefaultPartitionHandler
{
	public static String[] getTables(PartitionContext context, Long start, Long end)
	{
		String table = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		return new String[]{context.getApplicationId() > 0 || start != null ? HostData.query("host.partition.table", new Object[]{table, context.getApplicationId(), start, end}) : table};
	}
}
