/*
 * Builds the JVM chart JSON for one request. Each public method reads its series from
 * JVMGraphsDataHelper and passes them to a fresh GraphDataConstructor set to the request's time
 * window. It picks a line, multiline or splitup chart and the GraphType that matches the kind of
 * value. Two private helpers turn pool maps and per-instance maps into a series list plus series
 * names. The thread and CPU graphs catch every failure and return an empty object; the other
 * methods pass exceptions on to the caller.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.graphs.JVMGraphsDataHelper;
import com.me.apminsight.client.api.graphs.constructor.GraphDataConstructor;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface.GraphType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;

/**
 * JVM charts: each reads its series from JVMGraphsDataHelper and builds the chart with the graph
 * instance of the request.
 */
public class GraphsAPI {

	/**
	 * A chart builder laid over the request's time window.
	 */
	public static GraphInterface getGraphInstance(RequestInfo requestInfo) {
		// A new builder per chart, so no chart state is shared between requests or between charts
		// of one request.
		GraphDataConstructor graph = new GraphDataConstructor();
		// The window must be set before any chart method is called, since the series are laid over
		// it.
		graph.setTimeWindow(requestInfo);
		return graph;
	}

	public static JSONObject getJvmCpuUtilGraph(RequestInfo requestInfo) throws Exception {
		return getGraphInstance(requestInfo).getLineChart(JVMGraphsDataHelper.getJvmCpuUtil(requestInfo), GraphType.USAGE);
	}

	/**
	 * A splitup of the runtime memory, one slice for each column that has a value.
	 */
	public static JSONObject getJvmRuntimeMemoryInfoGraph(RequestInfo requestInfo) throws Exception {
		// The LinkedHashMap keeps the helper's column order, so the slices keep that order too.
		Map<String, Double> memory = new LinkedHashMap<>();
		for (Object entry : JVMGraphsDataHelper.getJvmRuntimeMemoryInfo(requestInfo).entrySet()) {
			Map.Entry<?, ?> column = (Map.Entry<?, ?>) entry;
			if (column.getValue() != null) {
				// StringUtils.getAsDouble converts whatever numeric or text form the column holds.
				memory.put(String.valueOf(column.getKey()), StringUtils.getAsDouble(column.getValue()));
			}
		}
		return getGraphInstance(requestInfo).getSplitupChart(memory, GraphType.MEMORY);
	}

	public static JSONObject getJitCompilerTimeGraph(RequestInfo requestInfo) throws Exception {
		return getGraphInstance(requestInfo).getLineChart(JVMGraphsDataHelper.getJitCompilerTime(requestInfo), GraphType.TIMESPENT);
	}

	public static JSONObject getClassesInfoGraph(RequestInfo requestInfo) throws Exception {
		return getGraphInstance(requestInfo).getMultilineChart(JVMGraphsDataHelper.getClassesInfo(requestInfo), GraphInterface.CLASS_SERIES, GraphType.COLLECTIONCOUNT);
	}

	public static JSONObject getHeapMemoryDetailsGraph(RequestInfo requestInfo) throws Exception {
		return getPoolsGraph(JVMGraphsDataHelper.getHeapMemoryDetails(requestInfo), requestInfo);
	}

	public static JSONObject getHeapMemoryDetailsGraphV2(RequestInfo requestInfo) throws Exception {
		// The helper's map is copied into the JSON object unchanged, with no chart built and no
		// time window applied.
		return new JSONObject(JVMGraphsDataHelper.getHeapMemoryDetailsV2(requestInfo));
	}

	public static JSONObject getNonHeapMemoryDetailsGraph(RequestInfo requestInfo) throws Exception {
		return getPoolsGraph(JVMGraphsDataHelper.getNonHeapMemoryDetails(requestInfo), requestInfo);
	}

	public static JSONObject getCurrentObjCollectionCtGraph(String gcToLoad, RequestInfo requestInfo) throws Exception {
		return getInstancesGraph(JVMGraphsDataHelper.getObjCollectionCount(gcToLoad, requestInfo), GraphType.COLLECTIONCOUNT, requestInfo);
	}

	public static JSONObject getCurrentObjCollectionTimeGraph(String gcToLoad, RequestInfo requestInfo) throws Exception {
		return getInstancesGraph(JVMGraphsDataHelper.getObjCollectionTime(gcToLoad, requestInfo), GraphType.TIMESPENT, requestInfo);
	}

	public static JSONObject getOverallCollectionCountGraph(RequestInfo requestInfo) throws Exception {
		return getInstancesGraph(JVMGraphsDataHelper.getOverallObjCollectionCount(requestInfo), GraphType.COLLECTIONCOUNT, requestInfo);
	}

	public static JSONObject getOverallCollectionTimeGraph(RequestInfo requestInfo) throws Exception {
		return getInstancesGraph(JVMGraphsDataHelper.getOverallObjCollectionTime(requestInfo), GraphType.TIMESPENT, requestInfo);
	}

	/**
	 * Any failure gives an empty object.
	 */
	public static JSONObject getLiveandDaemonThreadsGraph(RequestInfo requestInfo) {
		try {
			// THREAD_APP_SERIES names the two lines. The failure is logged at SEVERE before the
			// empty object is returned.
			return getGraphInstance(requestInfo).getMultilineChart(JVMGraphsDataHelper.getLiveandDaemonThreads(requestInfo), GraphInterface.THREAD_APP_SERIES, GraphType.COLLECTIONCOUNT);
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to build the threads graph", e);
			return new JSONObject();
		}
	}

	/**
	 * Any failure gives an empty object.
	 */
	public static JSONObject getCpuandUserTimeGraph(RequestInfo requestInfo) {
		try {
			// THREAD_DEV_SERIES names the two lines of this chart.
			return getGraphInstance(requestInfo).getMultilineChart(JVMGraphsDataHelper.getCpuandUserTime(requestInfo), GraphInterface.THREAD_DEV_SERIES, GraphType.TIMESPENT);
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to build the cpu and user time graph", e);
			return new JSONObject();
		}
	}

	/**
	 * One memory series for each pool, from the pool names and series of the helper; a helper
	 * that failed gives a chart with no series.
	 */
	private static JSONObject getPoolsGraph(Map<String, List> poolDetails, RequestInfo requestInfo) throws Exception {
		// A missing key gives an empty list, so the chart still builds. The raw List values are
		// taken unchecked, so the wrong element types show up only when the chart reads them.
		List<Map<String, Double>> series = poolDetails.containsKey("graph_data") ? poolDetails.get("graph_data") : new ArrayList<>();
		List<String> poolNames = poolDetails.containsKey("series_names") ? poolDetails.get("series_names") : new ArrayList<>();
		return getGraphInstance(requestInfo).getMultilineChart(series, poolNames, GraphType.MEMORY);
	}

	/**
	 * One series for each instance, named by instance, then the application's Total when there is
	 * one. The names array has room for every series.
	 */
	private static JSONObject getInstancesGraph(Map instanceData, GraphType graphType, RequestInfo requestInfo) throws Exception {
		String[] seriesNames = new String[instanceData.size() + 1];
		// getMapList fills seriesNames in place as it builds the series, so the array has to exist
		// before the call and is read after it.
		List<Map<String, Double>> series = JVMGraphsDataHelper.getMapList(instanceData, seriesNames);
		return getGraphInstance(requestInfo).getMultilineChart(series, seriesNames, graphType);
	}
}
