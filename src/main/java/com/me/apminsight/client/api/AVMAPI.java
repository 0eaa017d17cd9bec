/*
 * Exposes static entry points that return application vulnerability data: counts, the most
 * vulnerable libraries and apps, CVE lists and details, the activity feed, and per-library,
 * per-app and per-instance views. Methods that take a request URI first turn it into a RequestInfo
 * with constructRequestInfo and API_VIEW_URL_PATTERN, then pass it to the matching AVMDataHelper
 * call. Methods keyed only by an id or a CVE skip that step. Every method catches any exception
 * and returns what handleApiException makes of it, rather than letting the exception propagate out
 * of the try block.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.avm.AVMUtilApi;
import com.me.apminsight.client.api.data.helpers.AVMDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.simple.JSONObject;

public class AVMAPI extends APMInsightBaseAPI {
	
	/**
	 * The URI is parsed inside the same try as the helper call, so a malformed URI and a data
	 * failure both end in handleApiException; the methods below repeat this shape.
	 */
	public static JSONObject getVulCountTopBand(String requestURI) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN,requestURI);
			return AVMDataHelper.getVulCountTopBand(rInfo);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static Object getMostVulnerableLibrary(String requestURI) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			return AVMDataHelper.getMostVulnerableLibrary(rInfo);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static Object getMostVulnerableApps(String requestURI) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			return AVMDataHelper.getMostVulnerableApps(rInfo);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static JSONObject getVulnerabilityStatusCount(String requestURI) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			return AVMDataHelper.getVulnerabilityStatusCount(rInfo);
		} catch (Exception e) {
			return APMInsightBaseAPI.handleApiException(e);	
		}
	}
	
	public static Object getLatestCVEs(String requestURI) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			return AVMDataHelper.getLatestCVEs(rInfo);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static Object getActivityFeed(String requestURI) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			return AVMDataHelper.getActivityFeed(rInfo);
		} catch (Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static Object getVulnerableLibraryList(String requestURI) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			return AVMDataHelper.getVulnerableLibraryList(rInfo);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	/**
	 * The dependency id is passed beside the RequestInfo instead of being read from the URI, so
	 * callers must supply both.
	 */
	public static JSONObject getVulnerableLibTopBand(String requestURI, Long dependencyId) throws Exception{
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			return AVMDataHelper.getVulnerableLibTopBand(rInfo, dependencyId);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	/**
	 * No URI is parsed here, so the result depends only on dependencyId and not on anything a
	 * request URI would carry.
	 */
	public static Object getCVEDetailsForVulLibrary(Long dependencyId) throws Exception {
		try {
			return AVMDataHelper.getCVEDetailsForVulLibrary(dependencyId);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static Object getAppDetailsForVulLibrary(String[] appIds) throws Exception {
		try {
			// Arrays.asList gives a fixed-size view backed by appIds; copying it into an ArrayList
			// hands the helper a separate, resizable list. A null appIds array makes Arrays.asList
			// throw NullPointerException, which the catch below passes to handleApiException.
			List<String> applicationIds =new ArrayList<String>(Arrays.asList(appIds));
			return AVMDataHelper.getAppDetailsForVulLibrary(applicationIds);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static Object getVulnerabilityList(String requestURI) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			return AVMDataHelper.getVulnerabilityList(rInfo);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static JSONObject getDetailsForCVE(String cveId) throws Exception {
		try {
			return AVMDataHelper.getDetailsForCVE(cveId);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static Object getVulnerableAppList(String requestURI) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			return AVMDataHelper.getVulnerableAppList(rInfo);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static JSONObject getVulnerableAppDetails(String requestURI, Long applicationId) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			return AVMDataHelper.getVulnerableAppDetails(rInfo, applicationId);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static JSONObject getRecommendationForCVE(String cveId) throws Exception {
		try {
			// getCVERecommendation takes a set, so the single CVE id is wrapped in a one-element
			// HashSet; a null cveId becomes a set holding null rather than an empty set.
			return AVMUtilApi.getCVERecommendation(new HashSet<String>(Collections.singleton(cveId)));
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	public static JSONObject getVulnerableInstanceDetails(String requestURI, Long instanceId) throws Exception {
		try {
			RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, requestURI);
			// The instance lookup uses getVulnerabilityDetailsForInstance, with the instance id
			// passed alongside the parsed request.
			return AVMDataHelper.getVulnerabilityDetailsForInstance(rInfo, instanceId);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
}
