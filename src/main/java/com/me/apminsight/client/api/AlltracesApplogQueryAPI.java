/*
 * Wraps the rows read from the log store into a single chart object.
 */
package com.me.apminsight.client.api;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * Turns the rows read from the log store into graph data.
 */
public class AlltracesApplogQueryAPI
{
	/**
	 * The chart object of one graph, {"chart_data": rows}. Each row is [time, one value per
	 * legend], in the legends' order.
	 */
	public static Object processRespData(List<String> legends, List<Object> rows)
	{
		JSONObject chart = new JSONObject();
		// The rows list is stored as is, under the one key.
		chart.put("chart_data", rows);
		return chart;
	}
}
