/*
 * Stand-in for the host server's query builder: not part of the library. It fills a named query
 * of host-queries.properties, with the table of the context's family in the table-name slot.
 */
package com.manageengine.apminsight.server.db;

import com.manageengine.apminsight.framework.datamgmt.DataType;

import hoststub.HostData;

public class APMInsightQueryConstructor
{
	private final String table;
	private final Long[] timePair;

	public APMInsightQueryConstructor(String lookupInfo, Long[] timePair)
	{
		this.table = lookupInfo;
		this.timePair = timePair;
	}

	public APMInsightQueryConstructor(PartitionContext context, Long[] timePair)
	{
		this.table = context.getDataTableType() == null ? null : context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		this.timePair = timePair;
	}

	/**
	 * One table holds each family, so the union parameters of a multi-table query are not needed.
	 */
	public String constructQuery(String key, String[] tableNames, Object[] params, int tableNameIndex, Object[] unionParams)
	{
		Object[] filled = params.clone();
		filled[tableNameIndex] = tableNames != null && tableNames.length > 0 ? tableNames[0] : table;
		return HostData.query(key, filled);
	}

	public String constructQuery(String key, PartitionContext context, Object[] params, int tableNameIndex)
	{
		return constructQuery(key, context, params, tableNameIndex, null);
	}

	public String constructQuery(String key, PartitionContext context, Object[] params, int tableNameIndex, Object[] unionParams)
	{
		String[] tables = context.getDataTableType() == null ? new String[]{table} : DefaultPartitionHandler.getTables(context, timePair[0], timePair[1]);
		return constructQuery(key, tables, params, tableNameIndex, unionParams);
	}
}
