/*
 * Assembles JSON payloads for JVM views: a summary with metrics, memory pools and graphs, garbage
 * collector rows with their graphs, thread data, stored stack traces of deadlocked threads, and
 * JVM configuration. Most views come as three overloads. The URI-only form passes a null
 * jsonInput, and the URI form builds a RequestInfo with API_VIEW_URL_PATTERN and hands exceptions
 * to handleApiException. The RequestInfo form does the work by combining JVMDataHelper queries
 * with GraphsAPI graphs. RequestInfo custom values act as shared state: getGCData writes
 * "gcToLoad" for getGCGraphsData to read, and getTraceForDeadLockThread reads "subCategoryId", so
 * these values must be set before those calls.
 */
package com.me.apminsight.client.api;

import com.manageengine.apminsight.client.struts.bean.JvmInfo;
import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.util.JvmStackTraceFileAPI;
import com.me.apminsight.client.api.data.helpers.JVMDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JvmAPI extends APMInsightBaseAPI {
		
	public static JSONObject getSummaryData(String requestURI) throws Exception {
		return getSummaryData(requestURI, null);
	}
	
	public static JSONObject getSummaryData(String requestURI, String jsonInput) throws Exception{
		try {
			RequestInfo requestInfo = constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN,requestURI, jsonInput);
			return getSummaryData(requestInfo);
		} catch(Exception e) {
			return APMInsightBaseAPI.handleApiException(e);
		}
	}
	
	/**
	 * Summary fields are merged at the top level, while graphs sit under the graphs key. Because
	 * getSummaryGraphs swallows failures, a graph error leaves that key holding only the graphs
	 * fetched before the error.
	 */
	public static JSONObject getSummaryData(RequestInfo requestInfo){
				
		JSONObject summaryData = new JSONObject();
		summaryData.putAll(getSummary(requestInfo));
		summaryData.put(COMMON_DATA_KEYS.graphs.name(), getSummaryGraphs(requestInfo));
		return summaryData;
	}
	
	private static JSONObject getSummary(RequestInfo requestInfo){
		JSONObject json = new JSONObject();
		json.put(COMMON_DATA_KEYS.jvm_metrics.name(),JVMDataHelper.getJvmMetrics(requestInfo));
		// The four pool lookups differ only in the named query and the flag, which is true for the
		// two last-poll queries and false for the pool lists.
		json.put(COMMON_DATA_KEYS.heap_details.name(),JVMDataHelper.getMemoryPoolDetails(requestInfo, "get.newjvmHeapMemoryPools.forins",false));
		json.put(COMMON_DATA_KEYS.non_heap_details.name(),JVMDataHelper.getMemoryPoolDetails(requestInfo, "get.newjvmNonHeapMemoryPools.forins",false));
		json.put(COMMON_DATA_KEYS.last_poll_heap_details.name(),JVMDataHelper.getMemoryPoolDetails(requestInfo, "get.newjvmHeapMemoryLastPool.forins",true));
		json.put(COMMON_DATA_KEYS.last_poll_non_heap_details.name(),JVMDataHelper.getMemoryPoolDetails(requestInfo, "get.newjvmNonHeapMemoryLastPool.forins",true));
		return json;
	}
	
	private static JSONObject getSummaryGraphs(RequestInfo requestInfo){
		JSONObject json = new JSONObject();
		// One try covers all seven graphs, so an exception in one skips every later put while
		// earlier entries stay; the error is logged and the partial object is returned.
		try{
			json.put(COMMON_DATA_KEYS.cpu_util_graph_data.name(), GraphsAPI.getJvmCpuUtilGraph(requestInfo));
			json.put(COMMON_DATA_KEYS.run_time_memory_info.name(), GraphsAPI.getJvmRuntimeMemoryInfoGraph(requestInfo));
			json.put(COMMON_DATA_KEYS.jit_time.name(), GraphsAPI.getJitCompilerTimeGraph(requestInfo));
			json.put(COMMON_DATA_KEYS.classes_info.name(), GraphsAPI.getClassesInfoGraph(requestInfo));
			json.put(COMMON_DATA_KEYS.heap_memory.name(), GraphsAPI.getHeapMemoryDetailsGraph(requestInfo));
			json.put(COMMON_DATA_KEYS.heap_memory_v2.name(), GraphsAPI.getHeapMemoryDetailsGraphV2(requestInfo));
			json.put(COMMON_DATA_KEYS.non_heap_memory.name(), GraphsAPI.getNonHeapMemoryDetailsGraph(requestInfo));
		}catch(Exception ex){
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching jvm graphs data", ex);
		}
		return json;
	}
	
	public static Object getGCData(String requestURI) throws Exception {
		return getGCData(requestURI, null);
	}
	
	public static Object getGCData(String requestURI, String jsonInput) throws Exception{
		try {
			RequestInfo requestInfo = constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN,requestURI, jsonInput);
			return getGCData(requestInfo);
		}catch(Exception e) {
			return handleApiException(e);
		}
	}
	
	public static Object getGCData(RequestInfo requestInfo){
		JSONArray gcDataList = new JSONArray();
		List<Object[]> gcList = JVMDataHelper.getSortedGCList(requestInfo);
		// -1 means no uptime. Uptime is looked up only outside APPLICATION scope and appended only
		// when positive. For example, a collector row of three values with uptime 5000 becomes a
		// four-value payload ending in 5000; with uptime 0 or APPLICATION scope, the row is sent
		// unchanged.
		Long jvmUptimeMs = -1L;
		if(!ResourceType.APPLICATION.equals(requestInfo.getScope())) {
			jvmUptimeMs = JVMDataHelper.getJvmUptime(requestInfo);
		}
		for(Object[] gc: gcList){
			JSONObject eachGCData=new JSONObject();
			if(jvmUptimeMs > 0L) {
				Object[] gcPayload = new Object[gc.length+1];
				System.arraycopy(gc, 0, gcPayload, 0, gc.length);
				gcPayload[gc.length] = jvmUptimeMs;
				eachGCData.put(COMMON_DATA_KEYS.data.name(), gcPayload);
			} else  {
				eachGCData.put(COMMON_DATA_KEYS.data.name(), gc);
			}
			// The row's first value is stored as "gcToLoad" before getGCGraphsData reads it back
			// as a String, so each row's graphs follow that collector. The value is overwritten on
			// each pass, and the last collector stays on requestInfo after the loop.
			requestInfo.addCustom("gcToLoad", gc[0]);
			eachGCData.put(COMMON_DATA_KEYS.graphs.name(), getGCGraphsData(requestInfo));
			gcDataList.add(eachGCData);
		}
		return gcDataList;
	}
	
	/**
	 * Returns the sorted rows as they come, without the uptime column or the graphs that getGCData
	 * adds.
	 */
	public static Object getGCList(RequestInfo requestInfo) {
		return JVMDataHelper.getSortedGCList(requestInfo);
	}	
	
	public static JSONObject getGCGraphsData(RequestInfo requestInfo){
		JSONObject json = new JSONObject();
		String gcToLoad=(String) requestInfo.getCustom("gcToLoad");
		try {			
			// With no collector set, the same two keys get the overall collection graphs instead
			// of per-collector ones.
			if(!StringUtils.isEmptyString(gcToLoad)){
				APMInsightLogger.getClientLogger().log(Level.INFO, "Garbage Collector to be loaded is " + gcToLoad);
				json.put(COMMON_DATA_KEYS.current_collections_count.name(),GraphsAPI.getCurrentObjCollectionCtGraph(gcToLoad,requestInfo));
				json.put(COMMON_DATA_KEYS.current_collections_time.name(),GraphsAPI.getCurrentObjCollectionTimeGraph(gcToLoad,requestInfo));
			}else{
				json.put(COMMON_DATA_KEYS.current_collections_count.name(),GraphsAPI.getOverallCollectionCountGraph(requestInfo));
				json.put(COMMON_DATA_KEYS.current_collections_time.name(),GraphsAPI.getOverallCollectionTimeGraph(requestInfo));		
			}
		}catch (Exception ex){
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching GC graphs", ex);

		}
		return json;
	}
	
	public static JSONObject getThreadsData(String requestURI) throws Exception{
		return getThreadsData(requestURI, null);
	}
	
	public static JSONObject getThreadsData(String requestURI, String jsonInput) throws Exception {
		try{
			RequestInfo requestInfo = constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN,requestURI, jsonInput);
			return getThreadsData(requestInfo);
		} catch(Exception e) {
			return handleApiException(e);
		}
	}
	
	public static JSONObject getThreadsData(RequestInfo requestInfo){
		JSONObject json = new JSONObject();
		String view = requestInfo.getViewType();
		// The raw view returns only the thread details; any other view type, including null, gets
		// the deadlocked threads plus the live/daemon and CPU/user-time graphs.
		if(RequestViewType.raw.name().equals(view)) {
			json.put(COMMON_DATA_KEYS.threads.name(), JVMDataHelper.getThreadDetails(requestInfo));
		} else {
			json.put(COMMON_DATA_KEYS.dead_locked_threads.name(), JVMDataHelper.getDeadLockThreads(requestInfo));
			JSONObject graphs = new JSONObject();
			graphs.put(COMMON_DATA_KEYS.live_and_deamon_threads.name(),GraphsAPI.getLiveandDaemonThreadsGraph(requestInfo));
			graphs.put(COMMON_DATA_KEYS.cpu_and_user_time.name(),GraphsAPI.getCpuandUserTimeGraph(requestInfo));
			json.put(COMMON_DATA_KEYS.graphs.name(), graphs);
		}
		return json;
	}
	
	public static JSONObject getTraceForDeadLockThread(RequestInfo requestInfo){
		JSONObject json = new JSONObject();
		String resourceToLoadId=(String) requestInfo.getCustom("subCategoryId");
		// subCategoryId carries the stack trace id as a string; only when it yields a positive
		// number is anything fetched, otherwise the object stays empty.
		long stackTraceId=StringUtils.getAsLong(resourceToLoadId);
		if(stackTraceId>0){
			APMInsightLogger.getClientLogger().log(Level.INFO, "Garbage Collector to be loaded is " + stackTraceId);
			// The deadlock record supplies the collection time and instance id that, together with
			// the trace id, locate the stored trace. A null record leaves the result empty, and
			// only the stacktrace field of the stored info is returned.
			Map dlThreadTraceInfo=JVMDataHelper.getDeadLockThreadTraceInfo(requestInfo);
			if(dlThreadTraceInfo!=null){
				long collectionTime=StringUtils.getAsLong(dlThreadTraceInfo.get("collectiontime"));
				long instanceId=StringUtils.getAsLong(dlThreadTraceInfo.get("instanceid"));
				JSONObject traceData = JvmStackTraceFileAPI.getStoredTraceInfo(collectionTime, stackTraceId, instanceId);
				json.put(COMMON_DATA_KEYS.stack_trace.name(), traceData.get("stacktrace"));
			}
		}
		return json;
	}
	
	public static Object getJVMConfigInfo(String requestURI) throws Exception {
		try{
			RequestInfo requestInfo = constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN,requestURI);
			return getJVMConfigInfo(requestInfo);
		} catch(Exception e) {
			return handleApiException(e);
		}
	}
	
	public static Object getJVMConfigInfo(RequestInfo requestInfo){
		List<JSONObject> jvmInfoList = new ArrayList<JSONObject>();
		// A null result yields an empty list. An empty result yields a single entry built from the
		// environment of the request's scope id, with no jvm_info key; otherwise there is one
		// entry per row.
		List<Object[]> jvmInfoValues = JVMDataHelper.getJvmInfo(requestInfo);
		if(jvmInfoValues!=null){
			if(jvmInfoValues.size()==0){
				HashMap<String,Object> jvmConfigHashMap = JVMDataHelper.getJvmEnvironment(requestInfo.getScopeId());
				JSONObject eachJVMObj=new JSONObject();
            	eachJVMObj.put(COMMON_DATA_KEYS.jvm_config_info.name(), jvmConfigHashMap);
            	// Classpath, boot classpath and Java arguments all come from the same environment
            	// map, with the paths read under "Classpath" and "BootClasspath".
            	eachJVMObj.put(COMMON_DATA_KEYS.classpath.name(),JVMDataHelper.getPathAsList(jvmConfigHashMap,"Classpath"));
            	eachJVMObj.put(COMMON_DATA_KEYS.boot_classpath.name(),JVMDataHelper.getPathAsList(jvmConfigHashMap,"BootClasspath"));
            	eachJVMObj.put(COMMON_DATA_KEYS.java_arguments.name(),JVMDataHelper.getJavaArgsAsList(jvmConfigHashMap));
            	jvmInfoList.add(eachJVMObj);
            	return jvmInfoList;
			}
			for(Object[] jvmInfo: jvmInfoValues){
				JSONObject eachJVMObj=new JSONObject();
				// Each row's first value is the id for its environment lookup, and the whole row
				// is wrapped in JvmInfo for the jvm_info key.
				HashMap<String,Object> jvmConfigHashMap = JVMDataHelper.getJvmEnvironment(StringUtils.getAsLong((jvmInfo[0])));
				eachJVMObj.put(COMMON_DATA_KEYS.jvm_config_info.name(), jvmConfigHashMap);
				eachJVMObj.put(COMMON_DATA_KEYS.jvm_info.name(), new JvmInfo(jvmInfo));
				eachJVMObj.put(COMMON_DATA_KEYS.java_arguments.name(),JVMDataHelper.getJavaArgsAsList(jvmConfigHashMap));
				eachJVMObj.put(COMMON_DATA_KEYS.classpath.name(),JVMDataHelper.getPathAsList(jvmConfigHashMap,"Classpath"));
				eachJVMObj.put(COMMON_DATA_KEYS.boot_classpath.name(),JVMDataHelper.getPathAsList(jvmConfigHashMap,"BootClasspath"));
				jvmInfoList.add(eachJVMObj);
			}
		}
		return jvmInfoList;
	}
}
