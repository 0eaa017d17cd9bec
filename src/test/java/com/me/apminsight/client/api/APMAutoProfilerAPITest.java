/*
 * Exercises the static APMAutoProfilerAPI methods against the HostData database. Each test acts as
 * the user in the "user.id" setting, checks the returned JSON, and reads rows straight from the
 * tables through sql and value; expected failures are checked by error code with assertCode. The
 * tests rely on the example rows and on removeTestRows leaving none of their own rows behind.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import hoststub.HostData;

/**
 * Auto-profiler rules and process discovery on the example host data: user 1 has the default
 * rule 501 and rule 502 linked to its default profile 601, and the disabled rule 503; rule 504 is
 * user 2's. Rows a test adds use ids from 9000 and are removed after it.
 */
class APMAutoProfilerAPITest
{
	@AfterEach
	void removeTestRows() throws Exception
	{
		// Restores user 1 first, since the create test switches to user 91 and the other tests
		// assume user 1.
		HostData.setSetting("user.id", "1");
		// The links go first: the subquery finds user 91's profiles only until they are deleted
		// below.
		sql("DELETE FROM AUTO_PROFILER_PROFILE_RULES WHERE RULE_ID >= 9000 OR PROFILE_ID IN (SELECT PROFILE_ID FROM AUTO_PROFILER_PROFILES WHERE USER_ID = 91)");
		sql("DELETE FROM AUTO_PROFILER_AUDIT WHERE RULE_ID >= 9000 OR USER_ID = 91");
		sql("DELETE FROM AUTO_PROFILER_RULES WHERE RULE_ID >= 9000 OR USER_ID = 91");
		sql("DELETE FROM AUTO_PROFILER_PROFILES WHERE USER_ID = 91");
		sql("DELETE FROM MONITORS WHERE ID >= 9000");
		sql("DELETE FROM APPLICATIONS WHERE APPLICATION_ID >= 9000");
	}

	@Test
	void createStoresEnablesAndAuditsTheRuleUnderADefaultProfileMadeOnFirstUse() throws Exception
	{
		HostData.setSetting("user.id", "91");
		// A row of user 91 at id 9000, so the created rule is expected at 9001.
		sql("INSERT INTO AUTO_PROFILER_RULES(RULE_ID, USER_ID, RULE_NAME, CONDITIONS) VALUES (9000, 91, 'Seen', '[]')");
		JSONObject rule = APMAutoProfilerAPI.createNewAPMAutoProfilerRule("{\"rule_name\":\"Web\",\"conditions\":[{\"field\":\"pod\",\"operator\":\"contains\",\"value\":\"web\"}],\"enable_ebpf\":true}");
		assertEquals(9001L, rule.get("rule_id"));
		assertEquals(true, rule.get("is_enabled"));
		assertEquals(true, rule.get("enable_ebpf"));
		// User 91 had no profile before, so this default one was made by the create call.
		Object profileId = value("SELECT PROFILE_ID FROM AUTO_PROFILER_PROFILES WHERE USER_ID = 91 AND IS_DEFAULT");
		assertEquals(profileId, value("SELECT PROFILE_ID FROM AUTO_PROFILER_PROFILE_RULES WHERE RULE_ID = 9001"));
		// One condition in the payload, so the count is 1, and the new rule is enabled.
		assertEquals(1, value("SELECT CONDITIONS_COUNT FROM AUTO_PROFILER_RULES WHERE RULE_ID = 9001 AND IS_ENABLED"));
		assertEquals("CREATE", value("SELECT ACTION FROM AUTO_PROFILER_AUDIT WHERE RULE_ID = 9001 AND OLD_VALUE IS NULL"));
		APMAutoProfilerAPI.createNewAPMAutoProfilerRule("{\"rule_name\":\"Jobs\"}");
		// The second rule reuses the default profile instead of making another.
		assertEquals(1L, value("SELECT COUNT(*) FROM AUTO_PROFILER_PROFILES WHERE USER_ID = 91"));
	}

	@Test
	void createRejectsEmptyOrTakenNamesAndPayloadsThatAreNotJSON()
	{
		assertCode(2164, () -> APMAutoProfilerAPI.createNewAPMAutoProfilerRule("{\"description\":\"no name\"}"));
		// Order JVMs is the name of user 1's rule 502, so it is taken.
		assertCode(2160, () -> APMAutoProfilerAPI.createNewAPMAutoProfilerRule("{\"rule_name\":\"Order JVMs\"}"));
		// Unparsable JSON and a "conditions" value that is not an array both give 1005; update
		// reports bad JSON as 1111 instead.
		assertCode(1005, () -> APMAutoProfilerAPI.createNewAPMAutoProfilerRule("not json"));
		assertCode(1005, () -> APMAutoProfilerAPI.createNewAPMAutoProfilerRule("{\"rule_name\":\"X\",\"conditions\":\"all\"}"));
	}

	@Test
	void listAndGetShowOnlyTheUsersRules() throws Exception
	{
		List<Object> ids = new ArrayList<>();
		for(JSONObject rule : APMAutoProfilerAPI.getAPMAutoProfilerRulesListShort())
		{
			ids.add(rule.get("rule_id"));
			if(Long.valueOf(502).equals(rule.get("rule_id")))
			{
				assertEquals(2, rule.get("conditions_count"));
				assertEquals("OrderService", rule.get("custom_application_name"));
			}
		}
		// The list holds user 1's rules in id order, the disabled 503 included, and not user 2's
		// 504.
		assertEquals(List.of(501L, 502L, 503L), ids);
		assertEquals(2, ((JSONArray) APMAutoProfilerAPI.getAPMAutoProfilerRule(502L).get("conditions")).size());
		assertCode(1001, () -> APMAutoProfilerAPI.getAPMAutoProfilerRule(504L));
		// Another user's rule and a null id fail alike with 1001.
		assertCode(1001, () -> APMAutoProfilerAPI.getAPMAutoProfilerRule(null));
	}

	@Test
	void updateChangesTheRuleAndRenamesItsApplication() throws Exception
	{
		sql("INSERT INTO APPLICATIONS VALUES (9100, 'ap-old', 'JAVA', 1)");
		sql("INSERT INTO MONITORS VALUES (9100, 'APPLICATION', 1)");
		// The rule names 'ap-old' as its application, which is the application row inserted above.
		sql("INSERT INTO AUTO_PROFILER_RULES VALUES (9000, 1, 'Old', '', 0, '[]', FALSE, FALSE, FALSE, FALSE, 'ap-old')");
		JSONObject rule = APMAutoProfilerAPI.updateAPMAutoProfilerRule(9000L, "{\"rule_name\":\"New\",\"description\":\"d\",\"enable_monitoring\":true,\"custom_application_name\":\"ap-new\"}");
		// Updating leaves the rule disabled even with enable_monitoring set.
		assertEquals(false, rule.get("is_enabled"));
		assertEquals("New", value("SELECT RULE_NAME FROM AUTO_PROFILER_RULES WHERE RULE_ID = 9000 AND ENABLE_MONITORING AND CUSTOM_APPLICATION_NAME = 'ap-new'"));
		assertEquals("ap-new", value("SELECT NAME FROM APPLICATIONS WHERE APPLICATION_ID = 9100"));
		// The audit row's old value holds the old name in quotes.
		assertEquals("UPDATE", value("SELECT ACTION FROM AUTO_PROFILER_AUDIT WHERE RULE_ID = 9000 AND OLD_VALUE LIKE '%\"Old\"%'"));
	}

	@Test
	void updateRejectsDefaultRuleTakenNamesBadJSONAndUnclearApplicationNames() throws Exception
	{
		// The default rule 501 cannot be updated at all.
		assertCode(2162, () -> APMAutoProfilerAPI.updateAPMAutoProfilerRule(501L, "{\"rule_name\":\"Mine\"}"));
		assertCode(2160, () -> APMAutoProfilerAPI.updateAPMAutoProfilerRule(502L, "{\"rule_name\":\"Batch jobs\"}"));
		assertCode(1111, () -> APMAutoProfilerAPI.updateAPMAutoProfilerRule(502L, "{bad"));
		assertCode(2165, () -> APMAutoProfilerAPI.updateAPMAutoProfilerRule(502L, "{\"rule_name\":\"Order JVMs\",\"custom_application_name\":\"CheckoutOtel\"}"));
		sql("INSERT INTO APPLICATIONS VALUES (9100, 'OrderService', 'JAVA', 1)");
		sql("INSERT INTO MONITORS VALUES (9100, 'APPLICATION', 1)");
		assertCode(2166, () -> APMAutoProfilerAPI.updateAPMAutoProfilerRule(502L, "{\"rule_name\":\"Order JVMs\",\"custom_application_name\":\"Orders\"}"));
		// None of the rejected updates changed rule 502's name.
		assertEquals("Order JVMs", APMAutoProfilerAPI.getAPMAutoProfilerRule(502L).get("rule_name"));
	}

	@Test
	void deleteRemovesOnlyUnlinkedRulesThatAreNotDefault() throws Exception
	{
		// Rule 502 is linked to profile 601, so it gives 2161; the default rule 501 gives 2162.
		assertCode(2161, () -> APMAutoProfilerAPI.deleteAPMAutoProfilerRule(502L));
		assertCode(2162, () -> APMAutoProfilerAPI.deleteAPMAutoProfilerRule(501L));
		sql("INSERT INTO AUTO_PROFILER_RULES VALUES (9000, 1, 'Gone', '', 0, '[]', FALSE, FALSE, FALSE, FALSE, NULL)");
		// Delete returns the removed rule, and its audit row has a null new value.
		assertEquals("Gone", APMAutoProfilerAPI.deleteAPMAutoProfilerRule(9000L).get("rule_name"));
		assertNull(value("SELECT RULE_ID FROM AUTO_PROFILER_RULES WHERE RULE_ID = 9000"));
		assertEquals("DELETE", value("SELECT ACTION FROM AUTO_PROFILER_AUDIT WHERE RULE_ID = 9000 AND NEW_VALUE IS NULL"));
	}

	@Test
	void enableLinksAndDisableUnlinksTheRuleButNotTwice() throws Exception
	{
		sql("INSERT INTO AUTO_PROFILER_RULES VALUES (9000, 1, 'Toggle', '', 0, '[]', FALSE, FALSE, FALSE, FALSE, NULL)");
		APMAutoProfilerAPI.enableOrDisableAPMAutoProfilerRule(9000L, "enable");
		// Enabling links the rule to user 1's default profile 601.
		assertEquals(601L, value("SELECT PROFILE_ID FROM AUTO_PROFILER_PROFILE_RULES WHERE RULE_ID = 9000"));
		assertEquals(true, value("SELECT IS_ENABLED FROM AUTO_PROFILER_RULES WHERE RULE_ID = 9000"));
		// The action is matched without regard to case, and a second enable fails with 1000.
		ApmApiException again = assertCode(1000, () -> APMAutoProfilerAPI.enableOrDisableAPMAutoProfilerRule(9000L, "ENABLE"));
		assertEquals("Rule Already in Enabled state", again.getMessage());
		APMAutoProfilerAPI.enableOrDisableAPMAutoProfilerRule(9000L, "DISABLE");
		assertNull(value("SELECT PROFILE_ID FROM AUTO_PROFILER_PROFILE_RULES WHERE RULE_ID = 9000"));
		assertEquals(false, value("SELECT IS_ENABLED FROM AUTO_PROFILER_RULES WHERE RULE_ID = 9000"));
		// Newest audit row first, so value reads the DISABLE written after the ENABLE.
		assertEquals("DISABLE", value("SELECT ACTION FROM AUTO_PROFILER_AUDIT WHERE RULE_ID = 9000 ORDER BY AUDIT_ID DESC"));
		assertCode(1001, () -> APMAutoProfilerAPI.enableOrDisableAPMAutoProfilerRule(504L, "ENABLE"));
	}

	@Test
	void processListSplitsKubernetesProcessesFromTheOthers() throws Exception
	{
		// true gives the Kubernetes processes, false the others, null all seven.
		assertEquals(List.of(701L, 702L, 703L, 704L, 705L), processIds(true));
		assertEquals(List.of(706L, 707L), processIds(false));
		assertEquals(7, processIds(null).size());
	}

	@Test
	void processIdMapGivesTheAttachedInstancesOnTheServers() throws Exception
	{
		// The non-numeric "abc" raises no error, and the map is keyed by process id as a string.
		JSONObject map = (JSONObject) APMAutoProfilerAPI.getAPMAutoProfilerProcessIdMap("801,802,abc").get("process_id_map");
		assertEquals(3, map.size());
		assertEquals(203L, map.get("704"));
		assertTrue(((JSONObject) APMAutoProfilerAPI.getAPMAutoProfilerProcessIdMap("805").get("process_id_map")).isEmpty());
		// An empty id list gives an empty map, not an error.
		assertTrue(((JSONObject) APMAutoProfilerAPI.getAPMAutoProfilerProcessIdMap("").get("process_id_map")).isEmpty());
	}

	@Test
	void sidebarCountsEachEntityOfTheClusterAndFilter() throws Exception
	{
		assertEquals(List.of(2, 3, 4, 5, 5), counts(APMAutoProfilerAPI.getK8sProcessDiscoverySidebar(null, null)));
		assertEquals(List.of(1, 1, 2, 3, 3), counts(APMAutoProfilerAPI.getK8sProcessDiscoverySidebar("prod-east", "ORDER")));
	}

	@Test
	void kpisCountEntitiesWithAndWithoutAnAttachedInstance() throws Exception
	{
		JSONObject workloads = (JSONObject) APMAutoProfilerAPI.getK8sProcessDiscoveryKpis("workload", null, null, null);
		// Attached and not attached add up to the total: 4 is 2 plus 2.
		assertEquals(List.of(4, 2, 2), List.of(workloads.get("total"), workloads.get("attached"), workloads.get("not_attached")));
		JSONObject pods = (JSONObject) APMAutoProfilerAPI.getK8sProcessDiscoveryKpis("pod", "prod-east", null, "StatefulSet");
		assertEquals(List.of(1, 0, 1), List.of(pods.get("total"), pods.get("attached"), pods.get("not_attached")));
		// An entity these KPIs do not handle gives a failure status instead of an exception.
		assertEquals("failure", ((JSONObject) APMAutoProfilerAPI.getK8sProcessDiscoveryKpis("node", null, null, null)).get("status"));
	}

	@Test
	void tableKeepsTheModesRowsInOrderWithinTheRange() throws Exception
	{
		JSONObject unattached = (JSONObject) APMAutoProfilerAPI.getK8sProcessDiscoveryTable("workload", "not_attached", null, null, null, null, null);
		assertEquals(List.of("prod-east/orders/order-worker", "staging/orders/order-api"), keys(unattached));
		JSONObject namespaces = (JSONObject) APMAutoProfilerAPI.getK8sProcessDiscoveryTable("namespace", "all", null, null, null, "1-2", "processes desc");
		// total counts all three rows while the range 1-2 returns only two of them.
		assertEquals(3, namespaces.get("total"));
		assertEquals(List.of("prod-east/orders", "prod-east/checkout"), keys(namespaces));
		JSONObject attachedPods = (JSONObject) APMAutoProfilerAPI.getK8sProcessDiscoveryTable("pod", "attached", "prod-east", null, "Deployment", "2-9", "pod");
		assertEquals(List.of("prod-east/orders/order-api/order-api-5d8f-x1", "prod-east/orders/order-api/order-api-5d8f-x2"), keys(attachedPods));
	}

	@Test
	void detailsGiveTheRowWithItsProcesses() throws Exception
	{
		JSONObject workload = (JSONObject) APMAutoProfilerAPI.getK8sProcessDiscoveryDetails("workload", "prod-east/orders/order-api", null, null);
		assertEquals(2L, workload.get("attached_processes"));
		JSONArray processes = (JSONArray) workload.get("process_list");
		assertEquals(List.of(701L, 702L), List.of(((JSONObject) processes.get(0)).get("process"), ((JSONObject) processes.get(1)).get("process")));
		// With "worker" as the fourth argument the same workload gives an empty object.
		assertTrue(((JSONObject) APMAutoProfilerAPI.getK8sProcessDiscoveryDetails("workload", "prod-east/orders/order-api", null, "worker")).isEmpty());
	}

	private interface Call
	{
		/**
		 * Lets the calls throw checked exceptions; call::run hands it to assertThrows.
		 */
		void run() throws Exception;
	}

	private static ApmApiException assertCode(int code, Call call)
	{
		// Fails unless an ApmApiException is thrown; the exception is returned so a test can also
		// check its message.
		ApmApiException e = assertThrows(ApmApiException.class, call::run);
		assertEquals(code, e.getErrorCode());
		return e;
	}

	private static List<Object> processIds(Boolean isKubernetes) throws Exception
	{
		JSONObject response = APMAutoProfilerAPI.getAPMAutoProfilerProcessList(isKubernetes);
		// Every process list call is expected to succeed.
		assertEquals("success", response.get("status"));
		List<Object> ids = new ArrayList<>();
		for(Object process : (JSONArray) response.get("process_list"))
		{
			ids.add(((JSONObject) process).get("process_id"));
		}
		return ids;
	}

	private static List<Object> counts(Object sidebar)
	{
		List<Object> counts = new ArrayList<>();
		for(Object item : (JSONArray) sidebar)
		{
			counts.add(((JSONObject) item).get("count"));
		}
		return counts;
	}

	private static List<Object> keys(JSONObject table)
	{
		List<Object> keys = new ArrayList<>();
		for(Object row : (JSONArray) table.get("rows"))
		{
			keys.add(((JSONObject) row).get("key"));
		}
		return keys;
	}

	private static void sql(String sql) throws Exception
	{
		// The statement is closed after each call; the HostData connection is left open.
		try(Statement st = HostData.connection().createStatement())
		{
			st.execute(sql);
		}
	}

	private static Object value(String sql) throws Exception
	{
		try(Statement st = HostData.connection().createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			// First column of the first row, or null with no rows, which is how the tests check
			// that a row is gone.
			return rs.next() ? rs.getObject(1) : null;
		}
	}
}
