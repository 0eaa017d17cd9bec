/*
 * Stand-in for the host server's SQL layer: not part of the library. Every adapter is the one
 * in-memory H2 database of the host data, and named queries come from host-queries.properties.
 */
package com.manageengine.apminsight.framework.db;

import com.manageengine.apminsight.common.util.Utils;
import com.manageengine.apminsight.server.util.InsightUtilApi;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hoststub.HostData;

public class SQLQueryAPI
{
	private static final QueryEnvironment ENVIRONMENT = new QueryEnvironment();

	public static class Adapter
	{
		Connection connection() throws Exception
		{
			return HostData.connection();
		}
	}

	public static class QueryEnvironment
	{
		private final Adapter adapter = new Adapter();

		public Adapter getDefaultAdapter()
		{
			return adapter;
		}

		public Adapter getRawDataDBAdapter()
		{
			return adapter;
		}
	}

	public static QueryEnvironment getQueryEnvironment()
	{
		return ENVIRONMENT;
	}

	public static String getSQLString(String key, Object[] params)
	{
		return HostData.query(key, params);
	}

	public static ArrayList<Object[]> getAsListOfArray(String query, Adapter adapter) throws Exception
	{
		return rows(query, adapter, 0);
	}

	public static Object executeQueryWithLimit(String query, int limit, DefaultRSHandlers.ListOfFillableArrayHandler handler, Object args, Adapter adapter) throws Exception
	{
		return rows(query, adapter, limit);
	}

	public static Object getFirstValue(String query, Adapter adapter) throws Exception
	{
		return getResultFromColumn(query, 1, null, adapter);
	}

	public static Object getResultFromColumn(String query, int column, Object args, Adapter adapter) throws Exception
	{
		List<Object[]> rows = rows(query, adapter, 1);
		return rows.isEmpty() ? null : rows.get(0)[column - 1];
	}

	/**
	 * Copies the first row into the map as column label to value.
	 */
	public static void fillFirstResultInMap(String query, Map target, Adapter adapter) throws Exception
	{
		try(Statement st = adapter.connection().createStatement(); ResultSet rs = st.executeQuery(query))
		{
			if(rs.next())
			{
				ResultSetMetaData meta = rs.getMetaData();
				for(int i = 1; i <= meta.getColumnCount(); i++)
				{
					target.put(meta.getColumnLabel(i), rs.getObject(i));
				}
			}
		}
	}

	/**
	 * Rows keyed by the value of keyColumn: a two-column row maps to its other column, a wider
	 * row to the whole row.
	 */
	public static Map getAsMapForColumnKey(String query, int keyColumn, boolean ordered, Adapter adapter) throws Exception
	{
		Map<Object, Object> result = new HashMap<>();
		for(Object[] row : rows(query, adapter, 0))
		{
			result.put(row[keyColumn - 1], row.length == 2 ? row[keyColumn == 1 ? 1 : 0] : row);
		}
		return result;
	}

	private static ArrayList<Object[]> rows(String query, Adapter adapter, int limit) throws Exception
	{
		ArrayList<Object[]> rows = new ArrayList<>();
		try(Statement st = adapter.connection().createStatement())
		{
			if(limit > 0)
			{
				st.setMaxRows(limit);
			}
			try(ResultSet rs = st.executeQuery(query))
			{
				int columns = rs.getMetaData().getColumnCount();
				while(rs.next())
				{
					Object[] row = new Object[columns];
					for(int i = 0; i < columns; i++)
					{
						row[i] = rs.getObject(i + 1);
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	/**
	 * A named query over the current user's range: after the given params, the next slot takes
	 * the user's id and the one after it the range's column, by which the rows are ordered.
	 */
	public static String getSQLStringWithSasRange(String key, Object[] params, String column)
	{
		Object[] range = new Object[]{InsightUtilApi.getActualUserId(), column};
		return getSQLString(key, params == null ? range : Utils.mergeArrays(params, range));
	}

	/**
	 * Runs an INSERT, UPDATE or DELETE and gives the number of rows it changed.
	 */
	public static int executeUpdate(String query, Adapter adapter) throws Exception
	{
		try(Statement st = adapter.connection().createStatement())
		{
			return st.executeUpdate(query);
		}
	}
}
