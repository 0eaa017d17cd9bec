/*
 * Reads example span files and checks what OtelTraceData builds from them: a trace summary with
 * the spans rearranged for display, or, for the all-traces view, a depth-first list with levels.
 * The constructor flag picks the input form: true for nanosecond OpenTelemetry spans, false for
 * millisecond agent spans. Spans whose parent is missing are hung under a hidden dummy root with
 * sid "s247psid".
 */
package com.me.apminsight.client.api.data.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/**
 * Trace views of the example spans: an OpenTelemetry trace in nanoseconds (s1 root, s2 under s1,
 * s3 under s2, s4 under a missing span, and an LLM record for s2) and an APM agent trace in
 * milliseconds (a1 root, a5 and a2 under a1, a3 under a2, a4 under a missing span).
 */
class OtelTraceDataTest
{
	@SuppressWarnings("unchecked")
	private static ArrayList<JSONObject> spans(String file) throws Exception
	{
		// Reads a JSON array from stubs/data/spans, relative to the working directory, and copies
		// it into a mutable ArrayList.
		return new ArrayList<>((List<JSONObject>) new JSONParser().parse(Files.readString(Paths.get("stubs/data/spans", file))));
	}

	private static Map<Object, JSONObject> bySid(JSONArray spans)
	{
		Map<Object, JSONObject> result = new HashMap<>();
		for(Object span : spans)
		{
			// A later span with the same sid replaces an earlier one, so the tests rely on sids
			// being unique.
			result.put(((JSONObject) span).get("sid"), (JSONObject) span);
		}
		return result;
	}

	@Test
	void otTraceTakesNanosecondsAsMillisecondsAndHangsOrphansUnderTheDummyRoot() throws Exception
	{
		JSONObject data = new OtelTraceData(true).getTraceDataJson(spans("ot-trace.json"));
		Map<?, ?> summary = (Map<?, ?>) data.get("summary_data");
		assertEquals(1700000000000L, summary.get("start_time"));
		assertEquals(1700000000250L, summary.get("end_time"));
		// Start and end are 250 ms apart and the duration reads 0.25, which is the difference
		// divided by 1000.
		assertEquals(0.25, summary.get("duration"));
		// The count is 4 although five spans come back, because the dummy root added at the end is
		// not counted.
		assertEquals(4, summary.get("span_count"));
		assertEquals("t-100", summary.get("trace_id"));
		assertEquals("/checkout", summary.get("url"));
		assertEquals("GET", summary.get("method"));
		assertEquals("ms", summary.get("unit"));
		assertEquals(false, summary.get("isIncludeDefaultExcl"));
		JSONArray arranged = (JSONArray) data.get("trace_data");
		assertEquals(5, arranged.size());
		// The dummy root is appended after the four real spans and marked hidden.
		JSONObject dummy = (JSONObject) arranged.get(4);
		assertEquals("s247psid", dummy.get("sid"));
		assertEquals(true, dummy.get("hidden"));
		Map<Object, JSONObject> spans = bySid(arranged);
		// Start times given in nanoseconds come out in milliseconds.
		assertEquals(1700000000010L, spans.get("s2").get("s_time"));
		assertEquals("s1", spans.get("s2").get("npsid"));
		assertEquals("s247psid", spans.get("s4").get("npsid"));
		// The real root s1 points at the dummy root, as does orphan s4, so every span shares one
		// top node.
		assertEquals("s247psid", spans.get("s1").get("npsid"));
		assertEquals("cart.add", spans.get("s2").get("name"));
		// The model comes from the LLM record for s2 and is merged onto that span.
		assertEquals("gpt-4o", spans.get("s2").get("model"));
		// Nested attributes such as aws stay as maps on the span.
		assertEquals("eu-west-1", ((Map<?, ?>) spans.get("s3").get("aws")).get("region"));
	}

	@Test
	void agentTraceScalesDurationsAndTakesMethodAndStatusFromHttp() throws Exception
	{
		JSONObject data = new OtelTraceData(false).getTraceDataJson(spans("apm-trace.json"));
		Map<?, ?> summary = (Map<?, ?>) data.get("summary_data");
		// Agent spans are already in milliseconds, so 300 ms gives 0.3, and the method and status
		// come from the HTTP data.
		assertEquals(0.3, summary.get("duration"));
		assertEquals("POST", summary.get("method"));
		assertEquals(201L, summary.get("status"));
		assertEquals(true, summary.get("isIncludeDefaultExcl"));
		Map<Object, JSONObject> spans = bySid((JSONArray) data.get("trace_data"));
		assertEquals(100.0, spans.get("a2").get("duration"));
		// a2, which has a child, carries a parent key; the leaf a3 does not.
		assertTrue(spans.get("a2").containsKey("parent"));
		assertFalse(spans.get("a3").containsKey("parent"));
		assertEquals("s247psid", spans.get("a4").get("npsid"));
	}

	@Test
	void allTracesViewListsTheSpansUnderTheRootDepthFirstWithLevels() throws Exception
	{
		JSONArray arranged = new OtelTraceData(false).getTraceDataJsonForAllTracesView(spans("apm-trace.json"));
		List<Object> sids = new ArrayList<>();
		List<Object> levels = new ArrayList<>();
		for(Object span : arranged)
		{
			sids.add(((JSONObject) span).get("sid"));
			levels.add(((JSONObject) span).get("level"));
		}
		// Depth first from the root: a1 at level 0, its children a5 then a2 at level 1, and a3
		// under a2 at level 2; the orphan a4 is not listed.
		assertEquals(List.of("a1", "a5", "a2", "a3"), sids);
		assertEquals(List.of(0, 1, 1, 2), levels);
		JSONObject root = (JSONObject) arranged.get(0);
		assertEquals(List.of("a5", "a2"), root.get("child_span_ids"));
		assertEquals("true", root.get("root"));
		// The root lists its direct children in order, holds root as the string "true", and has a
		// dur of 300.0.
		assertEquals(300.0, root.get("dur"));
		// A leaf has no child list at all.
		assertNull(((JSONObject) arranged.get(3)).get("child_span_ids"));

		// A root whose psid is present but null.
		@SuppressWarnings("unchecked")
		List<JSONObject> nullPsid = (List<JSONObject>) new JSONParser().parse("[{\"sid\": \"r1\", \"psid\": null, \"root\": true, \"s_time\": 1000, \"e_time\": 1400},"
				+ " {\"sid\": \"c1\", \"psid\": \"r1\", \"s_time\": 1100, \"e_time\": 1200}]");
		// A psid key holding null still counts as a root, so both spans come back.
		assertEquals(2, new OtelTraceData(false).getTraceDataJsonForAllTracesView(new ArrayList<>(nullPsid)).size());
	}
}
