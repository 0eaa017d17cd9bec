/*
 * Exercises the transactions dashboard views at application 101 and instance 201 scope, with the
 * app-logs setting off and on. Every call takes a full view URI and returns plain JSON. Top-N
 * lists come back as arrays of [id, name, metric, second metric] rows. Graphs come back as objects
 * whose chart rows sit under "0", then the graph name, then chart_data. The app-logs switch is a
 * shared host setting, so it is captured before each test and written back after it. With the
 * switch on, both scopes give identical answers.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import hoststub.HostData;

/**
 * The transactions dashboard on the example host data, from the metric tables (app logs off:
 * requests of transactions 301-303 in the last hour, five on instance 201 and five on 202) and
 * from the log store's answers (app logs on, the same for every scope).
 */
class APMTransactionsDashboardAPITest
{
	/**
	 * The scope prefixes; each test appends resource type, view, list size, metric and the H
	 * window.
	 */
	private static final String APP = "/apminsight/app/101/";
	private static final String INS = "/apminsight/ins/201/";
	/**
	 * JUnit builds a new instance per test, so this captures the setting as it stands before each
	 * test flips it, using "false" when it is unset.
	 */
	private final String appLogs = HostData.setting("applogs.enabled", "false");

	@AfterEach
	void restoreAppLogs()
	{
		// Writing the setting back keeps one test's appLogs(true) from leaking into the next test.
		HostData.setSetting("applogs.enabled", appLogs);
	}

	private static void appLogs(boolean enabled)
	{
		HostData.setSetting("applogs.enabled", String.valueOf(enabled));
	}

	private static List<?> row(Object rows, int index)
	{
		// Unchecked casts; a wrong shape fails the test with a ClassCastException rather than an
		// assertion.
		return (List<?>) ((List<?>) rows).get(index);
	}

	private static List<?> chart(Object graph, String name)
	{
		// Follows the chart nesting: "0", then the graph name, then the chart_data rows.
		return (List<?>) ((JSONObject) ((JSONObject) ((JSONObject) graph).get("0")).get(name)).get("chart_data");
	}

	@Test
	void requestCountRowsCarryShareOfAllRequests() throws Exception
	{
		JSONArray app = (JSONArray) APMTransactionsDashboardAPI.getTopNTransactionsByRequestCount(APP + "txn/list/10/count/H");
		// The share column is a percentage of all listed requests: 5 of 10 gives 50.0. Rows are
		// ordered by count, descending.
		assertEquals(List.of(List.of(301L, "/orders", 5L, 50.0), List.of(302L, "/orders/submit", 3L, 30.0), List.of(303L, "/health", 2L, 20.0)), app);
		JSONArray ins = (JSONArray) APMTransactionsDashboardAPI.getTopNTransactionsByRequestCount(INS + "txn/list/10/count/H");
		// Shares are rounded to two decimals, as 33.33 shows.
		assertEquals(List.of(302L, "/orders/submit", 2L, 33.33), row(ins, 1));
		appLogs(true);
		for(String scope : new String[]{APP, INS})
		{
			// Transaction 999 is unknown to the application and left out; 1000 requests in all.
			JSONArray logs = (JSONArray) APMTransactionsDashboardAPI.getTopNTransactionsByRequestCount(scope + "txn/list/10/count/H");
			// 600 of 1000 gives 60.0. Both scopes return the same rows because the log store's
			// answers do not depend on scope.
			assertEquals(List.of(List.of(301L, "/orders", 600L, 60.0), List.of(302L, "/orders/submit", 300L, 30.0), List.of(303L, "/health", 100L, 10.0)), logs);
		}
	}

	@Test
	void responseTimeRowsCarryAverageAndP95() throws Exception
	{
		Object app = APMTransactionsDashboardAPI.getTopNTransactionsByResponseTime(APP + "txn/list/10/avgrt/H");
		// Rows hold [id, name, average ms, p95], ordered by average: 302 at 800 first and 303 at
		// 20 last.
		assertEquals(List.of(302L, "/orders/submit", 800L, 1340.0), row(app, 0));
		assertEquals(List.of(303L, "/health", 20L, 29.0), row(app, 2));
		assertEquals(List.of(301L, "/orders", 150L, 273.0), row(APMTransactionsDashboardAPI.getTopNTransactionsByResponseTime(INS + "txn/list/10/avgrt/H"), 1));
		appLogs(true);
		for(String scope : new String[]{APP, INS})
		{
			Object logs = APMTransactionsDashboardAPI.getTopNTransactionsByResponseTime(scope + "txn/list/10/avgrt/H");
			assertEquals(3, ((List<?>) logs).size());
			// The log-store average keeps its fraction (850.25), while the metric-table average is
			// a whole long.
			assertEquals(List.of(302L, "/orders/submit", 850.25, 1800.0), row(logs, 0));
		}
	}

	@Test
	void throughputRowsCarryRateAndCount() throws Exception
	{
		// Five requests over the hour's 60 minutes; the log store's 600 over a render interval of 1.
		assertEquals(List.of(301L, "/orders", 0.08, 5.0), row(APMTransactionsDashboardAPI.getTopNTransactionsByThroughput(APP + "txn/list/10/throughput/H"), 0));
		// On instance 201, 3 / 60 gives exactly 0.05.
		assertEquals(List.of(301L, "/orders", 0.05, 3.0), row(APMTransactionsDashboardAPI.getTopNTransactionsByThroughput(INS + "txn/list/10/throughput/H"), 0));
		appLogs(true);
		for(String scope : new String[]{APP, INS})
		{
			// 100 requests over a render interval of 1 gives a rate of 100.0.
			assertEquals(List.of(303L, "/health", 100.0, 100.0), row(APMTransactionsDashboardAPI.getTopNTransactionsByThroughput(scope + "txn/list/10/throughput/H"), 2));
		}
	}

	@Test
	void errorRowsCarryCountAndPercentageUpToListSize() throws Exception
	{
		// The percentage is a share of errors of the chosen kind: 2 of 3 5xx errors is 66.67.
		assertEquals(List.of(List.of(302L, "/orders/submit", 2L, 66.67), List.of(301L, "/orders", 1L, 33.33)), APMTransactionsDashboardAPI.getTopNTransactionsByError(APP + "txn/list/10/fivexx/H"));
		assertEquals(List.of(List.of(301L, "/orders", 1L, 100.0)), APMTransactionsDashboardAPI.getTopNTransactionsByError(APP + "txn/list/10/fourxx/H"));
		// No 4xx errors on the instance gives an empty list, not an error answer.
		assertTrue(((List<?>) APMTransactionsDashboardAPI.getTopNTransactionsByError(INS + "txn/list/10/fourxx/H")).isEmpty());
		// Web transactions only: the background job's exception stays out.
		assertEquals(2, ((List<?>) APMTransactionsDashboardAPI.getTopNTransactionsByError(INS + "txn/list/10/excep/H")).size());
		appLogs(true);
		for(String scope : new String[]{APP, INS})
		{
			// Rows stop at the first zero count; the unknown transaction 999 is dropped.
			assertEquals(List.of(List.of(302L, "/orders/submit", 9L, 3.0), List.of(301L, "/orders", 3L, 0.5)), APMTransactionsDashboardAPI.getTopNTransactionsByError(scope + "txn/list/10/excep/H"));
			// List size 1 keeps only the top row.
			assertEquals(List.of(List.of(302L, "/orders/submit", 9L, 3.0)), APMTransactionsDashboardAPI.getTopNTransactionsByError(scope + "txn/list/1/excep/H"));
		}
	}

	@Test
	void graphsAreChartObjectsWithLegendsAndUnits() throws Exception
	{
		// Two requests in each of five minutes (three of them on instance 201); one of each pair fails, except in the first.
		Object rate = APMTransactionsDashboardAPI.getOverallThroughputAndErrorRate(APP + "txn/graph/tpanderrorrate/H");
		// Legends and units follow the chart's value columns in order.
		assertEquals(List.of("Throughput", "Rate"), ((JSONObject) rate).get("legends"));
		assertEquals(List.of("rpm", "%"), ((JSONObject) rate).get("units"));
		// Chart rows are [time, throughput, error rate] as floats. The first minute has 2 requests
		// and no failures, so 0%; the fifth has 1 failure in 2, so 50%.
		assertEquals(List.of(2.0f, 0.0f), row(chart(rate, "throughputgraph"), 0).subList(1, 3));
		assertEquals(List.of(2.0f, 50.0f), row(chart(rate, "throughputgraph"), 4).subList(1, 3));
		// Only the minutes in which instance 201 had requests appear, three rows.
		assertEquals(3, chart(APMTransactionsDashboardAPI.getOverallThroughputAndErrorRate(INS + "txn/graph/tpanderrorrate/H"), "throughputgraph").size());
		Object range = APMTransactionsDashboardAPI.getOverallRequestCountRange(APP + "txn/graph/reqcntrange/H");
		// Range rows are [band label, count]. Here the legends are an Object[], not a List, hence
		// the cast.
		assertEquals(List.of(List.of("0s - 50ms", 3.0), List.of("50ms - 100ms", 2.0)), chart(range, "responsetimegraph").subList(0, 2));
		assertEquals(List.of("Response time", "Request count"), List.of((Object[]) ((JSONObject) range).get("legends")));
		assertEquals(4, chart(APMTransactionsDashboardAPI.getOverallRequestCountRange(INS + "txn/graph/reqcntrange/H"), "responsetimegraph").size());
		List<?> bucket = chart(APMTransactionsDashboardAPI.getOverallRequestCountBucket(APP + "txn/graph/reqcntseries/H"), "responsetimegraph");
		// Series rows are [time, band, count], one for each of the 7 bands in each of the 5
		// minutes, so 35 rows.
		assertEquals(5 * 7, bucket.size());
		assertEquals(List.of("0s - 50ms", 1.0), ((List<?>) bucket.get(0)).subList(1, 3));
		assertEquals(3 * 7, chart(APMTransactionsDashboardAPI.getOverallRequestCountBucket(INS + "txn/graph/reqcntseries/H"), "responsetimegraph").size());
		appLogs(true);
		for(String scope : new String[]{APP, INS})
		{
			// In log mode the time is an ISO UTC string; 1 failure in 45 requests gives 2.22%.
			assertEquals(List.of("2026-01-01T00:01:00.000Z", 45.0, 2.22), chart(APMTransactionsDashboardAPI.getOverallThroughputAndErrorRate(scope + "txn/graph/tpanderrorrate/H"), "throughputgraph").get(1));
			// The seventh band, at index 6, is open-ended.
			assertEquals(List.of("2s - *", 5.0), chart(APMTransactionsDashboardAPI.getOverallRequestCountRange(scope + "txn/graph/reqcntrange/H"), "responsetimegraph").get(6));
			// Log-store bucket counts come back as longs, while the metric-table counts above are
			// doubles.
			assertEquals(List.of("2026-01-01T00:01:00.000Z", "250ms - 500ms", 15L), chart(APMTransactionsDashboardAPI.getOverallRequestCountBucket(scope + "txn/graph/reqcntseries/H"), "responsetimegraph").get(4));
		}
	}

	@Test
	void responseTimeGraphReadsTheLogStoreEitherWay() throws Exception
	{
		for(boolean enabled : new boolean[]{false, true})
		{
			appLogs(enabled);
			// The same chart with the switch off or on shows that this view ignores the app-logs
			// setting.
			JSONObject graph = (JSONObject) APMTransactionsDashboardAPI.getOverallResponseTimeGraph(INS + "txn/graph/rtandpercentile/H");
			assertEquals(List.of("Average Response Time", "p90", "p95", "p99"), graph.get("legends"));
			// Rows are [time, average, p90, p95, p99].
			assertEquals(List.of("2026-01-01T00:00:00.000Z", 110.0, 200.0, 250.0, 400.0), chart(graph, "responsetimegraph").get(0));
			// A time slice without percentiles charts them as 0.
			assertEquals(List.of(95.5, 0, 0, 0), row(chart(graph, "responsetimegraph"), 2).subList(1, 5));
		}
	}

	@Test
	void resourceTypesNarrowTheTables() throws Exception
	{
		// Key transaction 302; failed requests only; group 401 shown as its key transaction 302.
		assertEquals(List.of(List.of(302L, "/orders/submit", 3L, 100.0)), APMTransactionsDashboardAPI.getTopNTransactionsByRequestCount(APP + "keytxn/list/10/count/H"));
		assertEquals(List.of(List.of(301L, "/orders", 2L, 50.0), List.of(302L, "/orders/submit", 2L, 50.0)), APMTransactionsDashboardAPI.getTopNTransactionsByRequestCount(APP + "errtxn/list/10/count/H"));
		assertEquals(List.of(List.of(302L, "/orders/submit", 3L, 100.0)), APMTransactionsDashboardAPI.getTopNTransactionsByRequestCount(APP + "grouptxn/list/10/count/H"));
		// bgtxn admits the background job that the plain txn type leaves out.
		assertEquals(List.of(List.of(304L, "OrderCleanupJob", 1L, 100.0)), APMTransactionsDashboardAPI.getTopNTransactionsByError(INS + "bgtxn/list/10/excep/H"));
		assertEquals(List.of(List.of(302L, "/orders/submit", 1L, 100.0)), APMTransactionsDashboardAPI.getTopNTransactionsByError(INS + "bgtgrouptxn/list/10/fivexx/H"));
		appLogs(true);
		// In log mode the group's share is of all 1000 requests (30.0), unlike the 100.0 that the
		// metric tables give.
		assertEquals(List.of(List.of(302L, "/orders/submit", 300L, 30.0)), APMTransactionsDashboardAPI.getTopNTransactionsByRequestCount(INS + "grouptxn/list/10/count/H"));
	}

	@Test
	void unknownMetricIsAnErrorForTopNAndEmptyForGraphs() throws Exception
	{
		// Graph views answer an unknown metric with an empty object, while the top-N view answers
		// it with the INTERNAL_ERROR JSON.
		assertTrue(((JSONObject) APMTransactionsDashboardAPI.getOverallThroughputAndErrorRate(APP + "txn/graph/apdex/H")).isEmpty());
		assertTrue(((JSONObject) APMTransactionsDashboardAPI.getOverallRequestCountBucket(APP + "txn/graph/apdex/H")).isEmpty());
		appLogs(true);
		JSONObject error = (JSONObject) APMTransactionsDashboardAPI.getTopNTransactionsByResponseTime(APP + "txn/list/10/apdex/H");
		assertEquals(APMInsightAPIConstants.INTERNAL_ERROR, error.get("status_code"));
		assertTrue(((JSONObject) APMTransactionsDashboardAPI.getOverallRequestCountRange(APP + "txn/graph/apdex/H")).isEmpty());
	}
}
