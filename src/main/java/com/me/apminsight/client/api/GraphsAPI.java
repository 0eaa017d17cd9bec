package com.me.apminsight.client.api;

import com.manageengine.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.graphs.constructor.GraphDataConstructor;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

/**
 * JVM charts: each reads its series from JVMGraphsDataHelper and builds the chart with the graph
 * instance of the request.
 */
public class GraphsAPI {

	/**
	 * A chart builder laid over the request's time window.
	 */
	public static GraphInterface getGraphInstance(RequestInfo requestInfo) {
		GraphDataConstructor graph = new GraphDataConstructor();
		graph.setTimeWindow(requestInfo);
		return graph;
	}
}
