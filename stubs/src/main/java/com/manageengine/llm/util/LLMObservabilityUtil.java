/*
 * Stand-in for the host's LLM observability service: not part of the library. It reads the LLM
 * call records of the host data (table LLM_CALLS) for the request's window and filters, and keeps
 * the pricing models in memory. A call's cost is its input and output tokens, in thousands, times
 * its model's "input_price" and "output_price".
 */
package com.manageengine.llm.util;

import com.manageengine.apminsight.server.I18NHandlerApi;
import com.manageengine.llm.dto.LLMRequestParams;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import hoststub.HostData;

public class LLMObservabilityUtil
{
	private JSONArray pricing = new JSONArray();

	public JSONObject getLLMTopBandData(LLMRequestParams params) throws Exception
	{
		long requests = 0, errors = 0, inputTokens = 0, outputTokens = 0, duration = 0;
		double cost = 0;
		for(Object[] row : calls(params))
		{
			requests++;
			errors += Boolean.TRUE.equals(row[8]) ? 1 : 0;
			inputTokens += number(row[5]);
			outputTokens += number(row[6]);
			duration += number(row[7]);
			cost += cost(row);
		}
		JSONObject result = new JSONObject();
		result.put("total_requests", requests);
		result.put("error_count", errors);
		result.put("error_rate", requests == 0 ? 0.0 : round(errors * 100.0 / requests));
		result.put("input_tokens", inputTokens);
		result.put("output_tokens", outputTokens);
		result.put("total_tokens", inputTokens + outputTokens);
		result.put("avg_duration", requests == 0 ? 0.0 : round((double) duration / requests));
		result.put("total_cost", round(cost));
		return result;
	}

	/**
	 * One row per timeslice that has calls: time, requests, errors, input tokens, output tokens
	 * and average duration.
	 */
	public JSONObject getLLMDashboardData(LLMRequestParams params) throws Exception
	{
		long slice = sliceMillis(params.getTimeslice());
		Map<Long, long[]> buckets = new TreeMap<>();
		for(Object[] row : calls(params))
		{
			long start = number(row[1]) / slice * slice;
			long[] bucket = buckets.computeIfAbsent(start, k -> new long[5]);
			bucket[0]++;
			bucket[1] += Boolean.TRUE.equals(row[8]) ? 1 : 0;
			bucket[2] += number(row[5]);
			bucket[3] += number(row[6]);
			bucket[4] += number(row[7]);
		}
		SimpleDateFormat iso = I18NHandlerApi.getISOFormatter();
		JSONArray chartData = new JSONArray();
		for(Map.Entry<Long, long[]> entry : buckets.entrySet())
		{
			long[] b = entry.getValue();
			JSONArray point = new JSONArray();
			point.add(iso.format(entry.getKey()));
			point.add(b[0]);
			point.add(b[1]);
			point.add(b[2]);
			point.add(b[3]);
			point.add(round((double) b[4] / b[0]));
			chartData.add(point);
		}
		JSONObject graph = new JSONObject();
		graph.put("chart_data", chartData);
		JSONObject charts = new JSONObject();
		charts.put("llmgraph", graph);
		JSONObject result = new JSONObject();
		result.put("0", charts);
		result.put("legends", list("Requests", "Errors", "Input Tokens", "Output Tokens", "Avg. Duration"));
		result.put("units", list("", "", "", "", I18NHandlerApi.getString("apminsight.units.ms")));
		return result;
	}

	/**
	 * The calls of the window, newest first.
	 */
	public JSONObject getLLMEventsData(LLMRequestParams params) throws Exception
	{
		SimpleDateFormat iso = I18NHandlerApi.getISOFormatter();
		JSONArray events = new JSONArray();
		for(Object[] row : calls(params))
		{
			JSONObject event = new JSONObject();
			event.put("call_id", number(row[0]));
			event.put("time", iso.format(number(row[1])));
			event.put("service", row[2]);
			event.put("provider", row[3]);
			event.put("model", row[4]);
			event.put("input_tokens", number(row[5]));
			event.put("output_tokens", number(row[6]));
			event.put("duration", number(row[7]));
			event.put("is_error", Boolean.TRUE.equals(row[8]));
			event.put("cost", round(cost(row)));
			events.add(event);
		}
		JSONObject result = new JSONObject();
		result.put("events", events);
		return result;
	}

	public JSONArray getPricingData()
	{
		return pricing;
	}

	public void setPricingData(JSONArray models)
	{
		if(models == null)
		{
			throw new IllegalArgumentException("No pricing models given");
		}
		this.pricing = models;
	}

	private List<Object[]> calls(LLMRequestParams params) throws Exception
	{
		long[] window = params.getTimeWindow();
		return HostData.rows("llm.calls", window[0], window[1], params.getService(), params.getProvider(), params.getModel());
	}

	private double cost(Object[] row)
	{
		for(Object item : pricing)
		{
			JSONObject model = (JSONObject) item;
			if(String.valueOf(row[4]).equals(model.get("model")))
			{
				return number(row[5]) / 1000.0 * price(model.get("input_price")) + number(row[6]) / 1000.0 * price(model.get("output_price"));
			}
		}
		return 0;
	}

	private static double price(Object value)
	{
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	private static long number(Object value)
	{
		return value == null ? 0L : ((Number) value).longValue();
	}

	private static double round(double value)
	{
		return Math.round(value * 100) / 100.0;
	}

	/**
	 * A timeslice such as "5m" or "1h" in milliseconds.
	 */
	private static long sliceMillis(String timeslice)
	{
		long amount = Long.parseLong(timeslice.substring(0, timeslice.length() - 1));
		return amount * (timeslice.endsWith("h") ? 3600000L : 60000L);
	}

	private static JSONArray list(Object... values)
	{
		JSONArray array = new JSONArray();
		for(Object value : values)
		{
			array.add(value);
		}
		return array;
	}
}
