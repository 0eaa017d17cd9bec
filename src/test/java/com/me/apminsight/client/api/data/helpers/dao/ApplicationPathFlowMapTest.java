/*
 * Builds the application path flow map of application 101 from the example path metrics, for the
 * whole path view and for one transaction view. It checks the nodes, their role flags, counts,
 * response times and contributions, the link data, and the JSON that Jackson writes. Node order is
 * checked as well: the root first, then the applications it calls, then its callers and its
 * asynchronous callee.
 */
package com.me.apminsight.client.api.data.helpers.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.me.apminsight.client.api.APMInsightBaseAPI;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.LinkData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Flow maps of OrderService (101) on the example path metrics: it calls CheckoutOtel (102), which
 * calls BillingService (103); InventoryApi (191) and an unknown application (199) call it;
 * ShippingWorker (192) is called asynchronously; AuditService (193) has only a path through an
 * unknown application.
 */
class ApplicationPathFlowMapTest
{
	private static FlowMapData map(String entityType) throws Exception
	{
		// Request info for the pathflow URI under application 101 over the hour window; the entity
		// type picks the view, "PATH" or "TXN".
		return new ApplicationPathFlowMap(APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/app/101/pathflow/H"), 101L, entityType).getMappingDetails();
	}

	private static Map<String, PathAppData> nodes(FlowMapData map)
	{
		// LinkedHashMap keeps the order in which the map returned its nodes, so the name order can
		// be asserted.
		Map<String, PathAppData> result = new LinkedHashMap<>();
		for(NodeData node : map.getNodes())
		{
			result.put(node.getName(), (PathAppData) node.getData());
		}
		return result;
	}

	private static Map<String, Object> link(FlowMapData map, String source, String target)
	{
		for(LinkData link : map.getLinks())
		{
			if(link.getSource().equals(source) && link.getTarget().equals(target))
			{
				// Returns the data of the first link that matches both ends, or null if none does.
				return link.getData();
			}
		}
		return null;
	}

	@Test
	void pathViewHasRootChildrenParentAndAsyncApplications() throws Exception
	{
		FlowMapData map = map("PATH");
		Map<String, PathAppData> nodes = nodes(map);
		// Neither the unknown application 199 nor AuditService, which is reachable only through an
		// unknown application, appears.
		assertEquals(List.of("OrderService", "CheckoutOtel", "BillingService", "InventoryApi", "ShippingWorker"), List.copyOf(nodes.keySet()));
		PathAppData root = nodes.get("OrderService");
		assertTrue(root.getRoot());
		assertEquals(200L, root.getRequestCount());
		assertEquals(60.0, root.getResponseTime());
		assertEquals(1, root.getCalls());
		// CheckoutOtel accounts for half of the root's response time.
		assertEquals(50.0, nodes.get("CheckoutOtel").getResponseTimeContribution());
		// BillingService contributes 800 of 12000, about 6.67 percent.
		assertEquals(800.0 / 12000 * 100, nodes.get("BillingService").getResponseTimeContribution());
		// A path lists application ids from the root down to the node: 101, then 102, then 103.
		assertEquals(List.of(101L, 102L, 103L), nodes.get("BillingService").getPaths().get(0).get("app_id_in_path"));
		PathAppData parent = nodes.get("InventoryApi");
		// A caller of the root is flagged as parent and carries its own request count and response
		// time.
		assertTrue(parent.getParent());
		assertEquals(50L, parent.getRequestCount());
		assertEquals(23.0, parent.getResponseTime());
		PathAppData async = nodes.get("ShippingWorker");
		assertTrue(async.getAsync());
		assertEquals(5, async.getStatus());
		// The asynchronous callee has status 5 and no response time contribution at all.
		assertNull(async.getResponseTimeContribution());
		assertEquals(0.5, link(map, "OrderService", "CheckoutOtel").get("calls"));
		assertEquals(40.0, link(map, "CheckoutOtel", "BillingService").get("call_percentage"));
		assertEquals(50.0, link(map, "InventoryApi", "OrderService").get("error_response_time"));
		// The asynchronous link carries no call percentage, unlike the synchronous links above.
		assertFalse(link(map, "OrderService", "ShippingWorker").containsKey("call_percentage"));
		String json = new ObjectMapper().writeValueAsString(map);
		// Jackson writes the contribution and the instance count under snake_case names.
		assertTrue(json.contains("\"response_time_contribution\":50.0"));
		assertTrue(json.contains("\"instance_count\":2"));
	}

	@Test
	void transactionPathViewDropsApplicationsWithoutData() throws Exception
	{
		FlowMapData map = map("TXN");
		Map<String, PathAppData> nodes = nodes(map);
		// The transaction view leaves out applications that have no data for it, here
		// BillingService.
		assertFalse(nodes.containsKey("BillingService"));
		PathAppData checkout = nodes.get("CheckoutOtel");
		assertEquals(60L, checkout.getRequestCount());
		assertEquals(10.0, checkout.getResponseTimeContribution());
		// Traffic on CheckoutOtel's first path is 50 of its 60 requests, about 83.33 percent.
		assertEquals(50.0 / 60 * 100, checkout.getPaths().get(0).get("traffic"));
		assertEquals(30.0, link(map, "OrderService", "CheckoutOtel").get("call_percentage"));
	}
}
