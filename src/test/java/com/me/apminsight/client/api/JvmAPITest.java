/*
 * Exercises the JVM views: the summary, GC, threads, stored stack traces and configuration, at
 * instance and application scope. Views are called either with a URI string or with a RequestInfo
 * built from one. Each graph is a chart under "0", and the values helper reduces it to the value
 * columns of its filled rows. Application scope combines both instances, and its GC graphs add a
 * Total series. One test rewrites an environment row and restores it in finally.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.apminsight.client.struts.bean.JvmInfo;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.RequestInfo;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import hoststub.HostData;

/**
 * JVM views on the example host data: instances 201 and 202 of application 101 polled 40 and 10
 * minutes ago, so each one-hour graph has 61 one-minute buckets of which two hold values.
 */
class JvmAPITest
{
	private static RequestInfo request(String uri) throws Exception
	{
		// Builds the RequestInfo form, for the views that take one instead of a URI.
		return APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, uri);
	}

	/**
	 * The chart's rows, and the values of those rows that hold any value, series by series.
	 */
	private static List<List<Object>> values(Object chart, List<Object> allRows)
	{
		// Takes the chart's only graph, whatever its name.
		Map<?, ?> graph = (Map<?, ?>) ((Map<?, ?>) chart).get("0");
		JSONArray rows = (JSONArray) ((Map<?, ?>) graph.values().iterator().next()).get("chart_data");
		List<List<Object>> filled = new ArrayList<>();
		for(Object row : rows)
		{
			// Drops the first column, the bucket time, and keeps only rows where some series has a
			// value.
			List<?> values = ((List<?>) row).subList(1, ((List<?>) row).size());
			if(values.stream().anyMatch(v -> v != null))
			{
				filled.add(new ArrayList<>(values));
			}
		}
		// Every row, filled or not, goes to allRows, so callers can count buckets. A list reused
		// across calls keeps growing.
		allRows.addAll(rows);
		return filled;
	}

	private static double number(Object value)
	{
		// Normalizes whichever numeric type the view returns, so values compare as doubles.
		return StringUtils.getAsDouble(value);
	}

	@Test
	void summaryOfInstanceAndApplication() throws Exception
	{
		JSONObject instance = JvmAPI.getSummaryData("/apminsight/ins/201/jvm/summary/H");
		Map<?, ?> metrics = (Map<?, ?>) instance.get("jvm_metrics");
		assertEquals(30.0, number(metrics.get("cpu_util")));
		assertEquals(20.0, number(metrics.get("jit_time")));
		Object[] eden = ((List<Object[]>) instance.get("heap_details")).get(0);
		// Heap rows are Object[] of [pool name, then four values].
		assertEquals(Arrays.asList("Eden", 65.0, 80.0, 100.0, 200.0), Arrays.asList(eden[0], number(eden[1]), number(eden[2]), number(eden[3]), number(eden[4])));
		Object[] metaspace = ((List<Object[]>) instance.get("non_heap_details")).get(1);
		assertEquals("Metaspace", metaspace[0]);
		// Metaspace has no value in its fifth column.
		assertNull(metaspace[4]);
		assertEquals(80.0, number(((List<Object[]>) instance.get("last_poll_heap_details")).get(0)[1]));

		JSONObject graphs = (JSONObject) instance.get("graphs");
		assertEquals(7, graphs.size());
		List<Object> rows = new ArrayList<>();
		assertEquals(Arrays.asList(Arrays.asList(20.0), Arrays.asList(40.0)), values(graphs.get("cpu_util_graph_data"), rows));
		// Checked straight after the first graph, before later calls add to the same list: 61
		// one-minute buckets.
		assertEquals(61, rows.size());
		assertEquals(Arrays.asList(Arrays.asList(5.0), Arrays.asList(15.0)), values(graphs.get("jit_time"), rows));
		List<List<Object>> memory = values(graphs.get("run_time_memory_info"), new ArrayList<>());
		assertTrue(memory.contains(Arrays.asList(250.0)) && memory.contains(Arrays.asList(100.0)));
		JSONObject heap = (JSONObject) graphs.get("heap_memory");
		// Series order is looked up from the legends rather than assumed.
		int edenSeries = ((List<?>) heap.get("legends")).indexOf("Eden");
		assertEquals(Arrays.asList(50.0, 80.0), Arrays.asList(values(heap, rows).get(0).get(edenSeries), values(heap, rows).get(1).get(edenSeries)));
		// The v2 graphs hold one chart per pool, each with three series.
		JSONObject edenV2 = (JSONObject) ((Map<?, ?>) ((Map<?, ?>) graphs.get("heap_memory_v2")).get("pool_graphs")).get("Eden");
		assertEquals(Arrays.asList(Arrays.asList(50.0, 100.0, 200.0), Arrays.asList(80.0, 100.0, 200.0)), values(edenV2, rows));
		assertEquals(Arrays.asList("Codecache", "Metaspace"), ((JSONObject) graphs.get("non_heap_memory")).get("legends"));

		JSONObject application = JvmAPI.getSummaryData("/apminsight/app/101/jvm/summary/H");
		// The application values (20, 120, and 15 and 25 below) differ from instance 201's,
		// because this scope takes instance 202 into account as well.
		assertEquals(20.0, number(((Map<?, ?>) application.get("jvm_metrics")).get("cpu_util")));
		assertEquals(120.0, number(((List<Object[]>) application.get("last_poll_heap_details")).get(0)[1]));
		assertEquals(Arrays.asList(Arrays.asList(15.0), Arrays.asList(25.0)), values(((JSONObject) application.get("graphs")).get("cpu_util_graph_data"), rows));
	}

	@Test
	void gcDataOfInstanceAndApplication() throws Exception
	{
		// Sorted by the window's collection time by default: Old (150 ms) before Young (100 ms).
		List<JSONObject> instance = (List<JSONObject>) JvmAPI.getGCData("/apminsight/ins/201/jvm/gc/H");
		// Old comes first because its collection time in the window is larger (150 > 100). The
		// instance rows carry a sixth column that the application rows lack.
		assertEquals("[G1 Old Generation, 1, 150, 2, 350, 5400000]", Arrays.toString((Object[]) instance.get(0).get("data")));
		assertEquals("[G1 Young Generation, 10, 100, 106, 1060, 5400000]", Arrays.toString((Object[]) instance.get(1).get("data")));
		JSONObject youngGraphs = (JSONObject) instance.get(1).get("graphs");
		JSONObject count = (JSONObject) youngGraphs.get("current_collections_count");
		// Per-instance graphs use the instance name as the legend.
		assertEquals(Arrays.asList("order-1:8080"), count.get("legends"));
		assertEquals(Arrays.asList(Arrays.asList(4.0), Arrays.asList(6.0)), values(count, new ArrayList<>()));

		// Sorted by count, summed over both instances, no uptime; the graphs add the Total series.
		List<JSONObject> application = (List<JSONObject>) JvmAPI.getGCData("/apminsight/app/101/jvm/gc/count/H");
		// Young's count of 10 on instance 201 and its time of 100 there leave 4 collections and 40
		// ms on instance 202, giving 14 and 140.
		assertEquals("[G1 Young Generation, 14, 140, 158, 1580]", Arrays.toString((Object[]) application.get(0).get("data")));
		JSONObject time = (JSONObject) ((JSONObject) application.get(0).get("graphs")).get("current_collections_time");
		List<?> legends = (List<?>) time.get("legends");
		assertEquals(3, legends.size());
		assertTrue(legends.containsAll(Arrays.asList("order-1:8080", "order-2:8080")));
		// The Total series is the sum of the instances, 40 + 20 = 60.
		assertEquals(Arrays.asList(40.0, 20.0, 60.0), sortedBy(legends, values(time, new ArrayList<>()).get(0)));

		List<Object[]> list = (List<Object[]>) JvmAPI.getGCList(request("/apminsight/ins/201/jvm/gc/count/H"));
		assertEquals("G1 Young Generation", list.get(0)[0]);
		// Sorted by count, Young (10) precedes Old (1). The list rows have five columns even at
		// instance scope.
		assertEquals(5, list.get(0).length);

		// No collector: the overall graphs, all collectors of each instance added up.
		JSONObject overall = JvmAPI.getGCGraphsData(request("/apminsight/ins/201/jvm/gc/H"));
		// Overall graphs add up all collectors of the instance in each bucket.
		assertEquals(Arrays.asList(Arrays.asList(40.0), Arrays.asList(210.0)), values(overall.get("current_collections_time"), new ArrayList<>()));
		// Young's counts of 4 and 6 plus one Old collection in the second bucket give 4 and 7.
		assertEquals(Arrays.asList(Arrays.asList(4.0), Arrays.asList(7.0)), values(overall.get("current_collections_count"), new ArrayList<>()));
	}

	/**
	 * The values in the order order-1, order-2, Total.
	 */
	private static List<Object> sortedBy(List<?> legends, List<Object> values)
	{
		// Picks values by legend position, because the legend order is not fixed.
		return Arrays.asList(values.get(legends.indexOf("order-1:8080")), values.get(legends.indexOf("order-2:8080")), values.get(legends.indexOf("Total")));
	}

	@Test
	void threadsRawViewAndDeadLocks() throws Exception
	{
		assertEquals(2, ((List<?>) JvmAPI.getThreadsData("/apminsight/ins/201/jvm/threads/raw/H").get("threads")).size());
		JSONObject application = JvmAPI.getThreadsData("/apminsight/app/101/jvm/threads/raw/H");
		// The raw application view carries only the threads key, with the threads of both
		// instances.
		assertEquals(1, application.size());
		assertEquals(4, ((List<?>) application.get("threads")).size());

		JSONObject threads = JvmAPI.getThreadsData("/apminsight/ins/201/jvm/threads/graph/H");
		List<Object[]> deadLocked = (List<Object[]>) threads.get("dead_locked_threads");
		// Deadlocked rows start with the thread ID as a Long.
		assertEquals(Arrays.asList(5001L, 5002L), Arrays.asList(deadLocked.get(0)[0], deadLocked.get(1)[0]));
		JSONObject graphs = (JSONObject) threads.get("graphs");
		JSONObject live = (JSONObject) graphs.get("live_and_deamon_threads");
		assertEquals(Arrays.asList("live", "daemon", "peak", "sleeping"), live.get("legends"));
		// The second filled bucket, in legend order.
		assertEquals(Arrays.asList(50.0, 24.0, 55.0, 12.0), values(live, new ArrayList<>()).get(1));
		assertEquals(Arrays.asList(300.0, 240.0), values(graphs.get("cpu_and_user_time"), new ArrayList<>()).get(1));
	}

	@Test
	void storedTraceOfDeadLockedThread() throws Exception
	{
		String trace = (String) JvmAPI.getTraceForDeadLockThread(request("/apminsight/ins/201/jvm/stacktrace/5001/H")).get("stack_trace");
		assertTrue(trace.startsWith("at com.example.orders.Inventory.reserve"));
		// An ID with no stored trace gives an empty object.
		assertTrue(JvmAPI.getTraceForDeadLockThread(request("/apminsight/ins/201/jvm/stacktrace/0/H")).isEmpty());
	}

	@Test
	void configOfEachJvmOrOfTheScope() throws Exception
	{
		List<JSONObject> instance = (List<JSONObject>) JvmAPI.getJVMConfigInfo("/apminsight/ins/201/jvm/config");
		assertEquals(1, instance.size());
		Map<?, ?> config = (Map<?, ?>) instance.get(0).get("jvm_config_info");
		// Environment keys lose their spaces, so "Java Version" becomes JavaVersion; the agent
		// version is left out of this map.
		assertEquals("17.0.9", config.get("JavaVersion"));
		assertFalse(config.containsKey("AgentVersion"));
		assertEquals(Arrays.asList("-Xmx1g", "-Dapp.name=orders"), instance.get(0).get("java_arguments"));
		assertEquals(Arrays.asList("lib/orders.jar", "lib/json-simple.jar"), instance.get(0).get("classpath"));
		assertEquals(Arrays.asList("lib/boot.jar"), instance.get(0).get("boot_classpath"));
		// jvm_info is the JvmInfo bean of the instance's JVM row.
		assertEquals(201L, ((JvmInfo) instance.get(0).get("jvm_info")).getInstanceId());

		// Application 101's two JVMs, not that of instance 204 of application 103.
		assertEquals(2, ((List<?>) JvmAPI.getJVMConfigInfo("/apminsight/app/101/jvm/config")).size());

		// Instance 203 has no JVM row: one entry from its own environment, without jvm_info.
		List<JSONObject> scope = (List<JSONObject>) JvmAPI.getJVMConfigInfo("/apminsight/ins/203/jvm/config");
		assertEquals(1, scope.size());
		assertFalse(scope.get(0).containsKey("jvm_info"));
		assertEquals("Linux", ((Map<?, ?>) scope.get(0).get("jvm_config_info")).get("OSName"));
		assertEquals(Arrays.asList("-Xms256m"), scope.get(0).get("java_arguments"));
		assertTrue(((List<?>) scope.get(0).get("boot_classpath")).isEmpty());

		// An environment without an Agent entry, and one with no Java arguments.
		try(Statement st = HostData.connection().createStatement())
		{
			// Temporarily replaces instance 202's environment with one that has no agent entry and
			// an empty argument list.
			st.execute("UPDATE APP_ENVIRONMENT SET ENVIRONMENT = '{\"Java Version\":\"11\",\"Java Arguments\":[]}' WHERE RESOURCE_ID = 202");
			try
			{
				JSONObject noAgent = ((List<JSONObject>) JvmAPI.getJVMConfigInfo("/apminsight/ins/202/jvm/config")).get(0);
				assertEquals("11", ((Map<?, ?>) noAgent.get("jvm_config_info")).get("JavaVersion"));
				// An empty Java Arguments array gives an empty list rather than a failure.
				assertTrue(((List<?>) noAgent.get("java_arguments")).isEmpty());
			}
			finally
			{
				// Restores the stock environment even if an assertion above fails.
				st.execute("UPDATE APP_ENVIRONMENT SET ENVIRONMENT = '{\"Java Version\":\"17.0.9\",\"Agent Version\":\"6.2.0\",\"Java Arguments\":[\"-Xmx512m\"],\"Classpath\":\"lib/orders.jar\"}' WHERE RESOURCE_ID = 202");
			}
		}
	}
}
