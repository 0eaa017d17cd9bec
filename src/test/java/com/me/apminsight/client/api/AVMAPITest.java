/*
 * Exercises the vulnerability views, most of which take an avm view URI and return JSON built from
 * library, CVE and usage tables and from the log store. Open and closed status is derived per
 * entity from when each library stopped being used. The later close time wins when a CVE touches
 * several libraries. Two tests change shared rows and restore them in a finally block, so other
 * tests still see the stock data. find and vulnerabilityInfo pick rows out of list answers by key.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.manageengine.apminsight.server.APMInsightConstants.AVM_APPLOGS_KEYS;
import com.manageengine.apminsight.server.APMInsightConstants.AVM_CLIENT_KEYS;
import com.manageengine.apminsight.server.APMInsightConstants.AVM_CVE_KEYS;
import com.manageengine.apminsight.server.APMInsightConstants.AVM_LIBRARY_KEYS;
import com.manageengine.apminsight.server.APMInsightConstants.AVM_SEVERITY_TYPE;

import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

import hoststub.HostData;

/**
 * Vulnerability views on the example host data: libraries 501-504 with CVEs CVE-2024-1001 to 1006,
 * used by applications 101 (instances 201, 202) and 102 (instance 203), and the log store answers
 * in stubs/data/applogs.
 */
class AVMAPITest
{
	/**
	 * URIs with no ID segment are read at the user's overall scope; an ID after the prefix narrows
	 * the scope.
	 */
	private static final String AVM = "/apminsight/avm/";

	@Test
	void topBandSumsEachLevelOverTheLogRows() throws Exception
	{
		List<?> band = (List<?>) AVMAPI.getVulCountTopBand(AVM + "vulnerability_top_band/H").get(AVM_CLIENT_KEYS.top_band);
		// Values come as strings: the four severity levels, then their total, 2+3+1+1 = 7.
		assertEquals(Arrays.asList("2", "3", "1", "1", "7"), band.stream().map(item -> ((JSONObject) item).get("value")).toList());
	}

	@Test
	void mostVulnerableAreRankedByTotalWithTheSeveritySplit() throws Exception
	{
		// Libraries are ranked by total CVE count, so the one-CVE library 504 comes last.
		List<?> libraries = (List<?>) AVMAPI.getMostVulnerableLibrary(AVM + "vulnerable_library/H");
		assertEquals(4, libraries.size());
		JSONObject last = (JSONObject) libraries.get(3);
		assertEquals("504", last.get(AVM_LIBRARY_KEYS.lib_id));
		assertEquals("Textutil-1.9", last.get(AVM_CLIENT_KEYS.name));
		assertEquals(1, last.get(AVM_SEVERITY_TYPE.count));
		List<?> apps = (List<?>) AVMAPI.getMostVulnerableApps(AVM + "vulnerable_apps/H");
		JSONObject first = (JSONObject) apps.get(0);
		assertEquals("OrderService", first.get(AVM_CLIENT_KEYS.name));
		// The total is the sum of the split, 1+2+0+1 = 4. Counts are Integers here, while IDs are
		// strings.
		assertEquals(4, first.get(AVM_SEVERITY_TYPE.count));
		JSONObject split = (JSONObject) first.get(AVM_CLIENT_KEYS.severity_split);
		assertEquals(Arrays.asList(1, 2, 0, 1), Arrays.asList(split.get(AVM_SEVERITY_TYPE.critical), split.get(AVM_SEVERITY_TYPE.high), split.get(AVM_SEVERITY_TYPE.medium), split.get(AVM_SEVERITY_TYPE.low)));
		assertEquals(3, ((JSONObject) apps.get(1)).get(AVM_SEVERITY_TYPE.count));
	}

	@Test
	void statusChartCountsTheCvesOfTheWindowByStatus() throws Exception
	{
		JSONObject chart = AVMAPI.getVulnerabilityStatusCount(AVM + "vulnerability_status/D");
		List<?> data = (List<?>) ((JSONObject) ((JSONObject) chart.get("0")).get("collectioncountdialgraph")).get("chart_data");
		// Rows are [status, count] in no fixed order, hence the Set comparison. 1 closed plus 5
		// open covers all six CVEs.
		assertEquals(Set.of(Arrays.asList("close", 1), Arrays.asList("open", 5)), Set.copyOf(data));
	}

	@Test
	void latestCvesCarryTheirTimestampAndTheFeedItsApplication() throws Exception
	{
		JSONObject latest = find(AVMAPI.getLatestCVEs(AVM + "latest_cve/H"), "cve_id", "CVE-2024-1004");
		// Timestamps are epoch milliseconds as long values.
		assertEquals(1796900000000L, latest.get("timestamp"));
		assertEquals("medium", latest.get("severity"));
		JSONObject feed = (JSONObject) ((List<?>) AVMAPI.getActivityFeed(AVM + "activity_feed/H")).get(2);
		// The feed gives app_id as a Long, unlike the string IDs of the list views.
		assertEquals(101L, feed.get(AVM_CLIENT_KEYS.app_id));
	}

	@Test
	void libraryViews() throws Exception
	{
		JSONObject logcore = find(AVMAPI.getVulnerableLibraryList(AVM + "vulnerable_lib_list/H"), AVM_LIBRARY_KEYS.lib_id, "501");
		assertEquals("Critical", logcore.get(AVM_CVE_KEYS.severity));
		assertEquals("logcore-2.14.1", logcore.get(AVM_LIBRARY_KEYS.library_name));
		// Severity is capitalized in this view, and impacted_apps is a Set of string application
		// IDs.
		assertEquals(Set.of("101"), logcore.get(AVM_CLIENT_KEYS.impacted_apps));
		JSONObject topBand = AVMAPI.getVulnerableLibTopBand(AVM + "vulnerable_lib_topband/H", 502L);
		List<?> band = (List<?>) topBand.get(AVM_CLIENT_KEYS.top_band);
		// Band slots: index 0 holds the version, 1 the severity and 4 an integer count.
		assertEquals("2.9.8", ((JSONObject) band.get(0)).get("value"));
		assertEquals("High", ((JSONObject) band.get(1)).get("value"));
		assertEquals(10, ((JSONObject) band.get(4)).get("value"));
		assertEquals(Arrays.asList(101L, 102L), topBand.get("affected_applications"));
		JSONObject cve = find(AVMAPI.getCVEDetailsForVulLibrary(502L), AVM_CVE_KEYS.cve_id, "CVE-2024-1003");
		assertEquals("open", cve.get(AVM_CLIENT_KEYS.status));
		// The per-library CVE rows drop the internal dependency_id and cve_time keys.
		assertTrue(!cve.containsKey("dependency_id") && !cve.containsKey("cve_time"));
		JSONObject app = find(AVMAPI.getAppDetailsForVulLibrary(new String[]{"101", "102"}), AVM_CLIENT_KEYS.app_id, "102");
		assertEquals("CheckoutOtel", app.get(AVM_CLIENT_KEYS.name));
		assertEquals("OTEL", app.get("instance_type"));
		assertEquals(20, app.get(AVM_CLIENT_KEYS.age_in_days));
		// One non-numeric ID empties the whole answer instead of being skipped.
		assertTrue(((List<?>) AVMAPI.getAppDetailsForVulLibrary(new String[]{"101", "x"})).isEmpty());
	}

	@Test
	void cveViews() throws Exception
	{
		List<?> cves = (List<?>) AVMAPI.getVulnerabilityList(AVM + "vulnerability_list/H");
		assertEquals(6, cves.size());
		assertEquals("close", find(cves, AVM_CVE_KEYS.cve_id, "CVE-2024-1005").get(AVM_CLIENT_KEYS.status));
		JSONObject withCwe = AVMAPI.getDetailsForCVE("CVE-2024-1001");
		// With a descriptive name the label becomes "ID - name"; without one it is the bare ID.
		assertEquals("CVE-2024-1001 - Improper Input Validation", withCwe.get(AVM_CLIENT_KEYS.vulnerability));
		JSONObject withoutCwe = AVMAPI.getDetailsForCVE("CVE-2024-1003");
		assertEquals("CVE-2024-1003", withoutCwe.get(AVM_CLIENT_KEYS.vulnerability));
		JSONObject info = (JSONObject) withoutCwe.get("vulnerability_info");
		assertEquals(2, ((List<?>) info.get("affected_libraries")).size());
		assertEquals(2, ((List<?>) info.get("affected_applications")).size());
		// An unknown CVE gives an empty object rather than an error.
		assertTrue(AVMAPI.getDetailsForCVE("CVE-0000-0000").isEmpty());
		// The recommendation is keyed by the CVE ID.
		assertEquals("Upgrade logcore to 2.17.1 or later.", AVMAPI.getRecommendationForCVE("CVE-2024-1001").get("CVE-2024-1001"));
	}

	@Test
	void appListSumsTheSeveritiesOfEachAppsLibraries() throws Exception
	{
		JSONObject app = find(AVMAPI.getVulnerableAppList(AVM + "vulnerable_app_list/H"), AVM_CLIENT_KEYS.app_id, "101");
		// Per-app totals sum the severities over the app's libraries.
		assertEquals(4, app.get(AVM_SEVERITY_TYPE.total_count));
		assertEquals(2, app.get(AVM_SEVERITY_TYPE.high));
		JSONObject appInfo = (JSONObject) app.get(AVM_CLIENT_KEYS.app_info);
		assertEquals("OrderService", appInfo.get(AVM_CLIENT_KEYS.name));
		assertEquals(0, appInfo.get(AVM_CLIENT_KEYS.status));
	}

	/**
	 * Application 102 stopped using library 504 half an hour ago, so CVE-2024-1006, stored as open,
	 * is closed with its age recomputed; its other CVEs stay open. Instance 202 stopped using 501
	 * two hours ago while instance 201 still uses it.
	 */
	@Test
	void aCveIsOpenWhileOneOfTheEntitysLibrariesIsOpen() throws Exception
	{
		JSONObject app = AVMAPI.getVulnerableAppDetails(AVM + "vulnerable_app_details/H", 102L);
		assertEquals("CheckoutOtel", app.get(AVM_APPLOGS_KEYS.app_name));
		JSONObject closed = vulnerabilityInfo(app, "CVE-2024-1006");
		assertEquals("close", closed.get(AVM_CLIENT_KEYS.status));
		// Detected five days ago and closed half an hour ago gives 430,200,000 ms, which is 4.98
		// days, truncated to 4 whole days.
		assertEquals(4, closed.get(AVM_CLIENT_KEYS.age_in_days));
		assertEquals(5 * 86400000L - 1800000L, (Long) closed.get(AVM_CLIENT_KEYS.last_modified) - (Long) closed.get(AVM_CLIENT_KEYS.detected_on));
		assertEquals("open", vulnerabilityInfo(app, "CVE-2024-1004").get(AVM_CLIENT_KEYS.status));
		// Instance 201 still uses 501, so the application stays open even though instance 202 has
		// stopped.
		assertEquals("open", vulnerabilityInfo(AVMAPI.getVulnerableAppDetails(AVM + "vulnerable_app_details/D", 101L), "CVE-2024-1001").get(AVM_CLIENT_KEYS.status));
		JSONObject instance = AVMAPI.getVulnerableInstanceDetails(AVM + "vulnerable_ins_details/D", 202L);
		assertEquals("order-2:8080", instance.get(AVM_APPLOGS_KEYS.instance_name));
		JSONObject onInstance = vulnerabilityInfo(instance, "CVE-2024-1001");
		assertEquals("close", onInstance.get(AVM_CLIENT_KEYS.status));
		assertEquals(9, onInstance.get(AVM_CLIENT_KEYS.age_in_days));

		// CVE-2024-1006 also affects library 505, which application 102 stopped using three days
		// ago: the CVE closed with the later close time, that of 504. Instance 202's agent
		// version has three parts.
		try(Statement st = HostData.connection().createStatement())
		{
			// Library 505 closed three days ago, earlier than 504's close half an hour ago, so the
			// age must stay 4.
			st.execute("INSERT INTO AVM_CVE_DEPENDENCIES VALUES ('CVE-2024-1006', 505); INSERT INTO AVM_DEPENDENCY_USAGE VALUES (102, 203, 505, "
					+ (System.currentTimeMillis() - 5 * 86400000L) + ", " + (System.currentTimeMillis() - 3 * 86400000L) + ");"
					+ "UPDATE INSTANCES SET AGENT_VERSION = '6.10.1' WHERE INSTANCE_ID = 202");
			try
			{
				// The W window still finds the CVE and reports the same age.
				assertEquals(4, vulnerabilityInfo(AVMAPI.getVulnerableAppDetails(AVM + "vulnerable_app_details/W", 102L), "CVE-2024-1006").get(AVM_CLIENT_KEYS.age_in_days));
				JSONObject threeParts = AVMAPI.getVulnerableInstanceDetails(AVM + "vulnerable_ins_details/D", 202L);
				// A three-part agent version is shown as stored.
				assertEquals("6.10.1", ((JSONObject) ((List<?>) threeParts.get(AVM_CLIENT_KEYS.top_band)).get(0)).get("value"));
			}
			finally
			{
				// Puts the shared rows back even when an assertion fails.
				st.execute("DELETE FROM AVM_CVE_DEPENDENCIES WHERE DEPENDENCY_ID = 505; DELETE FROM AVM_DEPENDENCY_USAGE WHERE APPLICATION_ID = 102 AND DEPENDENCY_ID = 505;"
						+ "UPDATE INSTANCES SET AGENT_VERSION = '6.2' WHERE INSTANCE_ID = 202");
			}
		}
	}

	@Test
	void badUriOrScopeIdGivesTheErrorAnswer() throws Exception
	{
		// Errors come back as the JSON answer, not as thrown exceptions. An unknown view is
		// INVALID_DATA, and a scope ID that does not resolve is INVALID_APM_MONITOR_ID.
		assertEquals(APMInsightAPIConstants.INVALID_DATA, AVMAPI.getVulCountTopBand("/apminsight/avm/unknown_view").get("status_code"));
		assertEquals(APMInsightAPIConstants.INVALID_APM_MONITOR_ID, AVMAPI.getVulnerableAppDetails(AVM + "103/vulnerable_app_details/H", 103L).get("status_code"));
		assertEquals(APMInsightAPIConstants.INVALID_APM_MONITOR_ID, ((JSONObject) AVMAPI.getVulnerableLibraryList(AVM + "999/vulnerable_lib_list/H")).get("status_code"));
	}

	private static JSONObject vulnerabilityInfo(JSONObject details, String cveId)
	{
		// Returns null when no entry matches, so a caller's following get fails with a
		// NullPointerException.
		for(Object entry : (List<?>) details.get(AVM_LIBRARY_KEYS.vulnerabilities))
		{
			JSONObject info = (JSONObject) ((JSONObject) entry).get("vulnerability_info");
			if(cveId.equals(info.get(AVM_CVE_KEYS.cve_id)))
			{
				return info;
			}
		}
		return null;
	}

	private static JSONObject find(Object list, Object key, Object value)
	{
		for(Object item : (List<?>) list)
		{
			// value.equals must match the stored type: "501" as a String never equals 501L.
			if(value.equals(((JSONObject) item).get(key)))
			{
				return (JSONObject) item;
			}
		}
		return null;
	}
}
