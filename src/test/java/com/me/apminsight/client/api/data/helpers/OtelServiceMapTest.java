/*
 * Builds service flow maps through OtelServiceMap, either for one trace or for all trace data, and
 * checks node names, request and error counts, call-weighted average response times and
 * caller-to-callee links. Nodes are collected into a map by name so that each node's data can be
 * looked up directly.
 */
package com.me.apminsight.client.api.data.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.apminsight.client.api.APMInsightBaseAPI;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.LinkData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Service maps on the example log store answers: in trace t-100 frontend calls cart, cart calls
 * payment, Redis on cache-1 and MySQL on db-1, and payment calls MySQL too.
 */
class OtelServiceMapTest
{
	private static FlowMapData map(String uri, String traceId, String traceType, String startTime) throws Exception
	{
		// The request info comes from the view URL pattern and the given URI; the service passed
		// is always "frontend", and the trace id, trace type and start time may each be null.
		return new OtelServiceMap(APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, uri), traceId, "frontend", null, traceType, startTime).getMappingDetails();
	}

	private static Map<String, Map<?, ?>> nodeData(FlowMapData map)
	{
		Map<String, Map<?, ?>> result = new HashMap<>();
		for(NodeData node : map.getNodes())
		{
			// A HashMap keyed by name, so if two nodes shared a name the later one would replace
			// the earlier.
			result.put(node.getName(), (Map<?, ?>) node.getData());
		}
		return result;
	}

	@Test
	void traceMapHasServicesComponentsWithErrorsAndParentLinks() throws Exception
	{
		FlowMapData map = map("/apminsight/app/101/H", "t-100", "HTTP", null);
		Map<String, Map<?, ?>> nodes = nodeData(map);
		// Services keep their own names, while database and cache components are named by type and
		// host joined with "|::|".
		assertEquals(Set.of("frontend", "cart", "payment", "REDIS|::|cache-1", "MYSQL|::|db-1"), nodes.keySet());
		assertEquals(2L, nodes.get("frontend").get("total"));
		assertEquals(3L, nodes.get("cart").get("reqCount"));
		assertEquals(42.5, nodes.get("cart").get("avgrt"));
		assertEquals(118.0, nodes.get("payment").get("avgrt"));
		// MySQL sums its two callers: cart (2 calls of 8 ms, 2 errors) and payment (3 of 15 ms, 1 error).
		assertEquals(5L, nodes.get("MYSQL|::|db-1").get("reqCount"));
		assertEquals(3L, nodes.get("MYSQL|::|db-1").get("errCount"));
		// Weighted by calls: (2 * 8 + 3 * 15) / 5 = 61 / 5 = 12.2 ms.
		assertEquals(12.2, nodes.get("MYSQL|::|db-1").get("avgrt"));
		assertEquals(0L, nodes.get("REDIS|::|cache-1").get("errCount"));
		Set<String> links = new HashSet<>();
		for(LinkData link : map.getLinks())
		{
			links.add(link.getSource() + ">" + link.getTarget());
		}
		// Each link is recorded as source>target, so cart>MySQL and payment>MySQL stay separate
		// links even though they end at one node.
		assertEquals(Set.of("frontend>cart", "cart>payment", "cart>REDIS|::|cache-1", "cart>MYSQL|::|db-1", "payment>MYSQL|::|db-1"), links);
	}

	@Test
	void otScopeTraceMapTakesCountsAndAveragesFromTheParentSpans() throws Exception
	{
		// The ot scope, with a BGT trace type and an explicit start time in milliseconds.
		Map<String, Map<?, ?>> nodes = nodeData(map("/apminsight/ot/H", "t-100", "BGT", "1700000000000"));
		assertEquals(3L, nodes.get("cart").get("reqCount"));
		// Weighted by count: 2 spans of 30 ms and 1 of 60 ms.
		assertEquals(40.0, nodes.get("cart").get("avgrt"));
		// Payment reads 120.0 here against 118.0 under the application scope, because this scope
		// takes its averages from the parent spans.
		assertEquals(120.0, nodes.get("payment").get("avgrt"));
	}

	@Test
	void mapWithoutTraceIdCoversAllTraceData() throws Exception
	{
		Map<String, Map<?, ?>> nodes = nodeData(map("/apminsight/app/101/H", null, null, null));
		assertEquals(Set.of("frontend", "cart", "REDIS|::|cache-1"), nodes.keySet());
		assertEquals(55L, nodes.get("cart").get("reqCount"));
		// Weighted over both groups: (30 * 20 + 25 * 40) / 55 = 1600 / 55, about 29.09 ms.
		assertEquals((30 * 20.0 + 25 * 40.0) / 55, nodes.get("cart").get("avgrt"));
		assertEquals(3L, nodes.get("REDIS|::|cache-1").get("errCount"));
	}
}
