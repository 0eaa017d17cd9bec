/*
 * Asks for the data-availability flags of one application, of all applications, or of one instance
 * by scope URI, and checks the id, apdex, background, web, background-transaction and JVM flags. A
 * single lookup returns a JSONObject, while the bare application URI returns a list. The last test
 * adds its own rows to the shared host database, so its cleanup must run for the other tests'
 * expectations to hold.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.apminsight.client.api.APMInsightAPIConstants.COMMON_DATA_KEYS;

import java.sql.Statement;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import hoststub.HostData;

/**
 * Which data an application has: application 101 (JAVA) has web and background transactions,
 * 102 (OTEL) web transactions and JVM metrics.
 */
class MonitorDataAvailabilityAPITest
{
	@Test
	void oneApplicationAndTheJvmFlagOfAnOtelApplication() throws Exception
	{
		JSONObject java = (JSONObject) MonitorDataAvailabilityAPI.getMonitorDataAvailability("/apminsight/app/101");
		assertEquals(101L, java.get(COMMON_DATA_KEYS.id));
		// Web transactions make apdex available, and the application is not marked background even
		// though it also has background transactions.
		assertEquals(true, java.get(COMMON_DATA_KEYS.is_apdex_available));
		assertEquals(false, java.get(COMMON_DATA_KEYS.is_background));
		assertEquals(true, java.get("has_web"));
		assertEquals(true, java.get("has_background"));
		// For a JAVA application the JVM flag is left out entirely rather than set to false.
		assertFalse(java.containsKey("has_jvm"));

		JSONObject otel = (JSONObject) MonitorDataAvailabilityAPI.getMonitorDataAvailability("/apminsight/app/102");
		assertEquals(false, otel.get("has_background"));
		assertEquals(true, otel.get("has_jvm"));
	}

	@Test
	void everyApplicationWithoutScopeId() throws Exception
	{
		List<JSONObject> all = (List<JSONObject>) MonitorDataAvailabilityAPI.getMonitorDataAvailability("/apminsight/app");
		JSONObject otel = all.stream().filter(a -> Long.valueOf(102).equals(a.get(COMMON_DATA_KEYS.id))).findFirst().get();
		assertEquals(true, otel.get("has_web"));
		// In the list of all applications the OTEL application also lacks the JVM flag, unlike in
		// the single lookup above.
		assertFalse(otel.containsKey("has_jvm"));
		assertTrue(all.stream().anyMatch(a -> Long.valueOf(101).equals(a.get(COMMON_DATA_KEYS.id))));
	}

	@Test
	void backgroundOnlyOtelInstanceWithAJvmPollOlderThan30Days() throws Exception
	{
		try(Statement st = HostData.connection().createStatement())
		{
			// Adds one OTEL application with one instance, both monitors enabled, a single BGT
			// transaction and one JVM metric row stamped 45 days ago (45 * 86400000 ms before
			// now).
			st.execute("INSERT INTO APPLICATIONS VALUES (9501, 'NightlyJobs', 'OTEL', 1); INSERT INTO INSTANCES VALUES (9502, 9501, 'jobs-1:7070', 'host-j', 'OTEL', '1.0');"
					+ "INSERT INTO MONITORS VALUES (9501, 'APPLICATION', 1), (9502, 'INSTANCE', 1); INSERT INTO TRANSACTIONS VALUES (9503, 9501, 'NightlyExport', 'BGT');"
					+ "INSERT INTO JVM_METRIC_DATA (INSTANCEID, COLLECTIONTIME) VALUES (9502, " + (System.currentTimeMillis() - 45L * 86400000) + ")");
			try
			{
				// An instance scope reports the instance id; with only a background transaction,
				// apdex is false, the background flag is true and web is false.
				JSONObject jobs = (JSONObject) MonitorDataAvailabilityAPI.getMonitorDataAvailability("/apminsight/ins/9502");
				assertEquals(9502L, jobs.get(COMMON_DATA_KEYS.id));
				assertEquals(false, jobs.get(COMMON_DATA_KEYS.is_apdex_available));
				assertEquals(true, jobs.get(COMMON_DATA_KEYS.is_background));
				assertEquals(false, jobs.get("has_web"));
				assertEquals(true, jobs.get("has_background"));
				// The 45-day-old JVM row does not make JVM data count as available.
				assertEquals(false, jobs.get("has_jvm"));
			}
			finally
			{
				// Runs even when an assertion fails, removing the added rows so the
				// all-applications list and the other tests see the example data unchanged.
				st.execute("DELETE FROM JVM_METRIC_DATA WHERE INSTANCEID = 9502; DELETE FROM TRANSACTIONS WHERE TRANSACTION_ID = 9503; DELETE FROM MONITORS WHERE ID IN (9501, 9502); DELETE FROM INSTANCES WHERE INSTANCE_ID = 9502;"
						+ "DELETE FROM APPLICATIONS WHERE APPLICATION_ID = 9501");
			}
		}
	}
}
