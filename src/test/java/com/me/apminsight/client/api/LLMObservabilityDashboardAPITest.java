/*
 * Drives the static LLM dashboard calls (top band, per-timeslice dashboard, events and pricing)
 * through one hour-scope URI and a JSON filter string, checking totals, filtering, ordering and
 * bad input. Pricing is stored by one call and read by later ones, so the last test sets it before
 * reading the cost back through the top band.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The LLM dashboard on the example host data: calls 50, 40, 20 and 5 minutes old, and one three
 * hours old that the hour window leaves out.
 */
class LLMObservabilityDashboardAPITest
{
	private static final String URI = "/apminsight/llm/dashboard/H";

	@Test
	void topBandSumsTheWindowsCallsForTheFilter() throws Exception
	{
		// An empty filter object counts every call inside the hour: four of the five, since the
		// three-hour-old call falls outside the window.
		JSONObject all = LLMObservabilityDashboardAPI.getTopBandData(URI, "{}", null);
		assertEquals(4L, all.get("total_requests"));
		assertEquals(1L, all.get("error_count"));
		assertEquals(6250L, all.get("total_tokens"));
		JSONObject openai = LLMObservabilityDashboardAPI.getTopBandData(URI, "{\"provider\":\"openai\"}", null);
		assertEquals(2L, openai.get("total_requests"));
		// Two openai calls at an error rate of 50.0 means one of them failed: 1 / 2 * 100.
		assertEquals(50.0, openai.get("error_rate"));
	}

	@Test
	void dashboardHasOneRowPerTimeslice() throws Exception
	{
		JSONObject dashboard = LLMObservabilityDashboardAPI.getDashboardData(URI, "{\"service\":\"chat-api\"}", null);
		// Chart rows sit under "0", then "llmgraph", then "chart_data", and each row holds six
		// values.
		JSONArray rows = (JSONArray) ((JSONObject) ((JSONObject) dashboard.get("0")).get("llmgraph")).get("chart_data");
		assertEquals(3, rows.size());
		assertEquals(6, ((List<?>) rows.get(0)).size());
		assertEquals(5, ((List<?>) dashboard.get("legends")).size());
	}

	@Test
	void eventsAreNewestFirst() throws Exception
	{
		JSONArray events = (JSONArray) LLMObservabilityDashboardAPI.getEventsData(URI, "{\"model\":\"claude-3\"}", null).get("events");
		assertEquals(2, events.size());
		assertEquals(4L, ((JSONObject) events.get(0)).get("call_id"));
	}

	@Test
	void emptyOrMalformedParamsGiveEmptyObject() throws Exception
	{
		// An empty body, text that does not parse and a JSON array in place of an object all yield
		// an empty object rather than an exception.
		assertTrue(LLMObservabilityDashboardAPI.getTopBandData(URI, "", null).isEmpty());
		assertTrue(LLMObservabilityDashboardAPI.getEventsData(URI, "{not json", null).isEmpty());
		assertTrue(LLMObservabilityDashboardAPI.getDashboardData(URI, "[1]", null).isEmpty());
	}

	@Test
	void pricingIsStoredAndReadBackAndBadBodiesChangeNothing() throws Exception
	{
		LLMObservabilityDashboardAPI.setLLMPricingData("{\"models\":[{\"model\":\"gpt-4o\",\"input_price\":0.005,\"output_price\":0.015}]}");
		JSONArray models = LLMObservabilityDashboardAPI.getLLMPricingData(URI);
		// Neither a body that is not JSON nor one without "models" replaces the stored list, so
		// the later read equals the one taken before them.
		LLMObservabilityDashboardAPI.setLLMPricingData("not json");
		LLMObservabilityDashboardAPI.setLLMPricingData("{\"other\":1}");
		assertEquals(models, LLMObservabilityDashboardAPI.getLLMPricingData(URI));
		assertEquals("gpt-4o", ((JSONObject) models.get(0)).get("model"));
		JSONObject band = LLMObservabilityDashboardAPI.getTopBandData(URI, "{\"model\":\"gpt-4o\"}", null);
		// The expected cost, 0.02, is the sum of the two prices just set: 0.005 + 0.015.
		assertEquals(0.02, band.get("total_cost"));
	}
}
