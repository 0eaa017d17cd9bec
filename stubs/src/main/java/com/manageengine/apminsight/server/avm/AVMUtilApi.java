/*
 * Stand-in for the host server's vulnerability service: not part of the library. It reads the
 * vulnerability tables of the host data: AVM_DEPENDENCIES (libraries), AVM_CVES, AVM_CVE_DEPENDENCIES
 * (which CVE affects which library), AVM_DETECTIONS (detection details of a library, CVE or
 * application) and MONITOR_STATUS.
 */
package com.manageengine.apminsight.server.avm;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import hoststub.HostData;

public class AVMUtilApi
{
	/**
	 * The recommendation of each CVE that has one, keyed by CVE id.
	 */
	public static JSONObject getCVERecommendation(Set<String> cveIds) throws Exception
	{
		JSONObject recommendations = new JSONObject();
		for(String cveId : cveIds)
		{
			for(Object[] row : HostData.rows("avm.cve.recommendation", cveId))
			{
				recommendations.put(cveId, row[0]);
			}
		}
		return recommendations;
	}

	/**
	 * Product, vendor and version of each known dependency, keyed by dependency id.
	 */
	public static Map<String, JSONObject> getDependencyObject(Set<String> depIds) throws Exception
	{
		Map<String, JSONObject> dependencies = new HashMap<>();
		for(String depId : depIds)
		{
			for(Object[] row : HostData.rows("avm.dependency", Long.valueOf(depId)))
			{
				JSONObject dependency = new JSONObject();
				dependency.put("product", row[0]);
				dependency.put("vendor", row[1]);
				dependency.put("version", row[2]);
				dependencies.put(depId, dependency);
			}
		}
		return dependencies;
	}

	/**
	 * The number of CVEs by status ("open", "close") among those detected by the window's end that
	 * were still open or last changed within the window.
	 */
	public static JSONObject getVulnerabilityStatusCount(Long[] timeWindow) throws Exception
	{
		JSONObject counts = new JSONObject();
		for(Object[] row : HostData.rows("avm.cve.status.count", timeWindow[0], timeWindow[1]))
		{
			counts.put(row[0], row[1]);
		}
		return counts;
	}

	/**
	 * The known CVEs among the ids, in id order, each with its "cve_id".
	 */
	public static JSONArray getCVEDetails(Set<String> cveIds) throws Exception
	{
		JSONArray cves = new JSONArray();
		for(String cveId : new TreeSet<>(cveIds))
		{
			for(Object[] row : HostData.rows("avm.cve", cveId))
			{
				JSONObject cve = cve(row);
				cve.put("cve_id", cveId);
				cves.add(cve);
			}
		}
		return cves;
	}

	/**
	 * For each dependency, its CVEs counted by severity, e.g. {"critical": 1, "low": 1}.
	 */
	public static Map<String, JSONObject> getSeverityCount(Set<String> depIds) throws Exception
	{
		Map<String, JSONObject> counts = new HashMap<>();
		for(String depId : depIds)
		{
			JSONObject count = new JSONObject();
			for(Object[] row : HostData.rows("avm.severity.count", Long.valueOf(depId)))
			{
				count.put(row[0], row[1]);
			}
			counts.put(depId, count);
		}
		return counts;
	}

	/**
	 * The detection details (detected_on, last_modified, age_in_days, status) of each entity of the
	 * type ("library", "cve" or "application") that has them, keyed by its id.
	 */
	public static Map<String, JSONObject> getVulnerableEntityDetails(String entityType, Set<String> ids) throws Exception
	{
		Map<String, JSONObject> details = new HashMap<>();
		for(String id : ids)
		{
			for(Object[] row : HostData.rows("avm.entity.details", entityType, id))
			{
				JSONObject detail = new JSONObject();
				detail.put("detected_on", row[0]);
				detail.put("last_modified", row[1]);
				detail.put("age_in_days", row[2]);
				detail.put("status", row[3]);
				details.put(id, detail);
			}
		}
		return details;
	}

	/**
	 * The CVEs affecting the dependencies, keyed by CVE id, as getCVEDetailsBycveId gives them. The
	 * dependency_id set names every dependency a CVE affects, or with allDependencies false only
	 * the given ones.
	 */
	public static Map<String, JSONObject> getCVEDetailsByDepId(Set<String> depIds, boolean allDependencies) throws Exception
	{
		Map<String, JSONObject> cves = new HashMap<>();
		for(String depId : depIds)
		{
			for(Object[] row : HostData.rows("avm.cves.of.dependency", Long.valueOf(depId)))
			{
				String cveId = (String) row[0];
				if(!cves.containsKey(cveId))
				{
					JSONObject cve = getCVEDetailsBycveId(Collections.singleton(cveId)).get(cveId);
					if(!allDependencies)
					{
						((Set<?>) cve.get("dependency_id")).retainAll(depIds);
					}
					cves.put(cveId, cve);
				}
			}
		}
		return cves;
	}

	/**
	 * Each known CVE keyed by id: score, severity, cvss_version, cwe_name (null when none),
	 * description, cve_time (published, epoch ms) and dependency_id, the ids of the dependencies it
	 * affects as a HashSet.
	 */
	public static Map<String, JSONObject> getCVEDetailsBycveId(Set<String> cveIds) throws Exception
	{
		Map<String, JSONObject> cves = new HashMap<>();
		for(String cveId : cveIds)
		{
			for(Object[] row : HostData.rows("avm.cve", cveId))
			{
				JSONObject cve = cve(row);
				Set<String> depIds = new HashSet<>();
				for(Object[] dep : HostData.rows("avm.dependencies.of.cve", cveId))
				{
					depIds.add(dep[0].toString());
				}
				cve.put("dependency_id", depIds);
				cves.put(cveId, cve);
			}
		}
		return cves;
	}

	/**
	 * The current status code of each monitor; one without a status row is active (0).
	 */
	public static Map<Long, Integer> getCurrentStatusFromCass(List<Long> appIds) throws Exception
	{
		Map<Long, Integer> statuses = new HashMap<>();
		for(Long appId : appIds)
		{
			statuses.put(appId, 0);
			for(Object[] row : HostData.rows("host.monitor.status", appId))
			{
				statuses.put(appId, ((Number) row[0]).intValue());
			}
		}
		return statuses;
	}

	private static JSONObject cve(Object[] row)
	{
		JSONObject cve = new JSONObject();
		cve.put("score", row[0]);
		cve.put("severity", row[1]);
		cve.put("cvss_version", row[2]);
		cve.put("cwe_name", row[3]);
		cve.put("description", row[4]);
		cve.put("cve_time", row[5]);
		return cve;
	}

}
