/*
 * Feeds agent payloads through SpanDataProcessor.process as servlet requests from the host stub,
 * then inspects the logs it writes, keyed by log type: trace spans, exceptions and funnel events.
 * The agent key decides the instance, and the host settings for app logs and all-traces users
 * change what is written, so every test that changes a setting puts it back afterwards. Written
 * logs live in one shared map that is cleared before and after every test.
 */
package com.me.apminsight.client.api.data.processor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import hoststub.HostData;
import hoststub.Run;

/**
 * Agent payloads as the host hands them in (stubs/data/spans.json and bodies made here), on the
 * agent keys and agent configuration of the example host data.
 */
class SpanDataProcessorTest
{
	/**
	 * The app logs setting as it stood before the test, put back after it.
	 */
	private String appLogs;

	@BeforeEach
	void enableAppLogs()
	{
		appLogs = HostData.setting("applogs.enabled", "false");
		HostData.setSetting("applogs.enabled", "true");
		// The processor adds to the shared written-log map, so each test starts with it empty.
		HostData.writtenLogs().clear();
	}

	@AfterEach
	void restore()
	{
		HostData.setSetting("applogs.enabled", appLogs);
		HostData.writtenLogs().clear();
	}

	@Test
	void processWritesSpansExceptionsAndFunnelEvents() throws Exception
	{
		Map<String, JSONArray> logs = process("agent-201", Files.readString(Paths.get("stubs/data/spans.json")));
		JSONArray spans = logs.get("s247apmtracedata");
		// Span s2 is not written; s1 keeps the upstream parent id "up-7", and o1 has no parent.
		assertEquals(Arrays.asList("s1", "s3", "s4", "o1"), values(spans, "sid"));
		assertEquals(Arrays.asList("up-7", "s1", "s1", null), values(spans, "psid"));
		JSONObject root = (JSONObject) spans.get(0);
		assertEquals("transaction/http/users", root.get("origin_name"));
		assertEquals("https://shop.example.com/api/user/42", root.get("url"));
		assertEquals(45L, root.get("ex_time"));
		assertEquals(250L, root.get("txn_dur"));
		assertEquals(3L, root.get("exc_count"));
		assertEquals("acme", root.get("tenant"));
		assertEquals(true, root.get("err"));
		// Header names go through a TreeSet because the key order of the JSON object is not fixed;
		// only these three headers remain.
		assertEquals(Arrays.asList("accept", "user-agent", "x-tenant"), new ArrayList<>(new TreeSet<>(((JSONObject) root.get("http")).keySet())));
		// The password input parameter is masked.
		assertEquals("*****", ((JSONObject) root.get("input_params")).get("password"));
		assertEquals(120L, root.get("cpu"));
		assertEquals(null, root.get("b_in"));
		JSONObject db = (JSONObject) spans.get(1);
		// The database operations come out as one comma-joined string.
		assertEquals("SELECT,INSERT/orders_*,audit", db.get("db_opn"));
		// Stack frames are written as parenthesized class, method and file:line parts, with the
		// class left out when a frame has none.
		assertEquals(Arrays.asList("(com.shop.UserDao)(find)(UserDao.java:42)", "(handle)(Handler.java:7)"), db.get("stack_trace"));
		JSONObject external = (JSONObject) spans.get(2);
		assertEquals("external", external.get("kind"));
		// The external call records the instance id of the called side, 203.
		assertEquals(203L, external.get("p_ins_id"));
		// Part of the URL path is replaced by a wildcard.
		assertEquals("https://shop.example.com/orders/*", ((JSONObject) spans.get(3)).get("url"));

		Map<Object, Object> exceptions = new HashMap<>();
		for(Object row : logs.get("s247apmexceptions"))
		{
			JSONObject record = (JSONObject) row;
			exceptions.put(record.get(APM_APPLOG_KEYS.exceptionname), record.get(APM_APPLOG_KEYS.exceptioncount) + "/" + record.get(APM_APPLOG_KEYS.ishttperror));
		}
		// Exceptions are counted per class, while an HTTP error is keyed by its status code, 500,
		// with the HTTP error flag set to 1.
		assertEquals(Map.of("java.lang.IllegalStateException", "2/0", "java.net.SocketTimeoutException", "1/0", 500L, "1/1"), exceptions);

		JSONArray funnel = logs.get("funnel");
		assertEquals(Arrays.asList("txn", "exception", "exception", "txn"), values(funnel, "type"));
		JSONObject event = (JSONObject) funnel.get(0);
		assertEquals("users", event.get("event_name"));
		assertEquals("shop.example.com", event.get("domain"));
		assertEquals("/api/user/42", event.get("event_full_name"));
		// The event name "users" matches the last part of the grouped origin name, and the domain
		// and path are split out of the URL.
		assertEquals("9f3ac71d", event.get("session_id"));
	}

	@Test
	void instanceStatusTrackingAndAppLogsDecideWhatIsWritten() throws Exception
	{
		String body = Files.readString(Paths.get("stubs/data/spans.json"));
		// The same body under agent-202 writes nothing at all.
		assertTrue(process("agent-202", body).isEmpty());
		// Under agent-203 only the OrderCleanupJob span is written, tagged with instance 203.
		JSONArray spans = process("agent-203", body).get("s247apmtracedata");
		assertEquals(Arrays.asList("OrderCleanupJob"), values(spans, "origin_name"));
		assertEquals(203L, ((JSONObject) spans.get(0)).get("ins_id"));

		HostData.writtenLogs().clear();
		HostData.setSetting("applogs.enabled", "false");
		// With app logs off, only the exception log is written.
		assertEquals(Arrays.asList("s247apmexceptions"), new ArrayList<>(process("agent-201", body).keySet()));
	}

	@Test
	void spanTreeKeepsTimedAndFailedSpansAndGroupsTheName() throws Exception
	{
		// Spans: r 100 ms; w 60 ms under r; c 58 ms under w; f 1 ms and the failing x 1 ms, both
		// under c.
		String body = "[{\"apm\": {\"application_info\": {\"application_name\": \"OrderService\", \"instance_id\": \"x\"},"
			+ " \"transaction_info\": {\"t_name\": \"/api/cart/7\", \"transaction_type\": 1, \"httpcode\": 200, \"s_time\": 1000, \"e_time\": 1100,"
			+ " \"http_headers\": {\"x-tenant\": \"acme\"}},"
			+ " \"method_info\": {\"span_info\": ["
			+ "{\"si\": \"r\", \"md\": 100}, {\"si\": \"w\", \"psi\": \"r\", \"md\": 60}, {\"si\": \"c\", \"psi\": \"w\", \"md\": 58},"
			+ " {\"si\": \"f\", \"psi\": \"c\", \"md\": 1}, {\"si\": \"x\", \"psi\": \"c\", \"md\": 1, \"ei\": [{\"err_clz\": \"E\"}]}]}}}]";
		String allTraces = HostData.setting("alltraces.users", "");
		// Saves the all-traces users for the finally block, then empties them for this test.
		HostData.setSetting("alltraces.users", "");
		try
		{
			JSONArray spans = process("agent-201", body).get("s247apmtracedata");
			// w and f are dropped and c is hung under r; exclusive times are r 100 - 60 = 40, c 58
			// - 1 - 1 = 56, and x 1.
			assertEquals(Arrays.asList("r", "c", "x"), values(spans, "sid"));
			assertEquals(Arrays.asList(null, "r", "c"), values(spans, "psid"));
			assertEquals(Arrays.asList(40L, 56L, 1L), values(spans, "ex_time"));
			JSONObject root = (JSONObject) spans.get(0);
			// The origin name is grouped, while the URL keeps the raw path.
			assertEquals("transaction/http/cart", root.get("origin_name"));
			assertEquals("/api/cart/7", root.get("url"));
			// Request attributes are read only for users with all traces.
			assertFalse(root.containsKey("tenant"));
		}
		finally
		{
			// Puts the setting back even when an assertion fails.
			HostData.setSetting("alltraces.users", allTraces);
		}
	}

	@Test
	void exceptionWithoutClassKeepsTheTrace() throws Exception
	{
		String body = "[{\"apm\": {\"application_info\": {\"application_name\": \"OrderService\", \"instance_id\": \"x\"},"
			+ " \"transaction_info\": {\"t_name\": \"/api/pay\", \"transaction_type\": 1, \"httpcode\": 200, \"s_time\": 1000, \"e_time\": 1100},"
			+ " \"method_info\": {\"span_info\": [{\"si\": \"r\", \"md\": 100, \"ei\": [{\"str\": \"no class\"}]},"
			+ " {\"si\": \"x\", \"psi\": \"r\", \"md\": 1, \"ei\": [{\"err_clz\": \"E\"}]}]}}}]";
		// The root's exception has no class, yet the trace is still written with both spans.
		assertEquals(Arrays.asList("r", "x"), values(process("agent-201", body).get("s247apmtracedata"), "sid"));
	}

	@Test
	void unknownAgentKeyFailsBeforeAnySpan()
	{
		// An unknown agent key throws before anything is written.
		assertThrows(IllegalArgumentException.class, () -> process("agent-999", "[]"));
		assertTrue(HostData.writtenLogs().isEmpty());
	}

	private static Map<String, JSONArray> process(String agentKey, String body) throws Exception
	{
		// The response and the third argument are passed as null; the result is whatever the host
		// stub holds as written logs.
		SpanDataProcessor.process(Run.servletRequest(agentKey, body), null, null);
		return HostData.writtenLogs();
	}

	private static List<Object> values(JSONArray rows, String key)
	{
		// A row without the key adds null, so positions stay aligned with the rows.
		List<Object> values = new ArrayList<>();
		for(Object row : rows)
		{
			values.add(((JSONObject) row).get(key));
		}
		return values;
	}
}
