/*
 * Reads JVM monitoring data for an instance or application from the database and shapes it for
 * table views: environment settings, memory pools, GC, threads, deadlocks, CPU use and uptime.
 * Most readers first set a data table type on the request's shared partition context, then call
 * constructQuery, which clones that context and resolves the partition tables for the request's
 * time pair; that order matters because the type set on the request stays there afterwards.
 * Queries run against the raw data adapter, and caught failures are logged and turned into empty
 * lists or maps, -1, null or false.
 */
package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.client.util.APMInsightClientUtilAPI;
import com.manageengine.apminsight.common.APMInsightConstants;
import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.metric.MetricConstants;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.common.util.Utils;
import com.manageengine.apminsight.framework.datamgmt.DataTableType;
import com.manageengine.apminsight.framework.datamgmt.DataType;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.framework.mo.APMDataTableType;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ApplicationInfo;
import com.manageengine.apminsight.server.dao.InstanceInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.db.APMInsightQueryConstructor;
import com.manageengine.apminsight.server.db.DefaultPartitionHandler;
import com.manageengine.apminsight.server.db.PartitionContext;
import com.manageengine.apminsight.server.util.InsightUtil;
import com.manageengine.apminsight.server.util.InsightUtilApi;

import java.sql.Clob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * All JVM data related methods fetching from database.
 *
 */

public class JVMDataHelper extends BaseDataHelper {

    public static List<Object[]> getJvmInfo(RequestInfo requestInfo) {
        try {
            // Built from a plain SQL template with only the parent id, so no partition context or
            // time range takes part here.
            String query = SQLQueryAPI.getSQLString("get.jvminfo.byins", new Object[]{getParentIdParam(requestInfo)});
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch jvm info values", ex);
        }
        return new ArrayList<Object[]>();
    }

    /**
     * Loads the stored environment text, which may arrive as a Clob or a String, decrypts it for
     * this resource, drops the agent pair and parses the rest as one JSON object. Each entry is
     * copied with spaces and hyphens removed from the key and the value turned into a string, so
     * every value in the result is a String. Any failure, such as invalid JSON or a JSON array at
     * the top, gives an empty map.
     */
    public static HashMap getJvmEnvironment(long resourceId) {
        try {
            String query = SQLQueryAPI.getSQLString("get.appenvironment.byins", new Object[]{resourceId});
            String jvmConfig = "";
            Object jvmConfigObject = SQLQueryAPI.getResultFromColumn(query, 1, null, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

            if(jvmConfigObject instanceof Clob) {
                // Clob positions are 1-based, so reading length() characters from position 1 takes
                // the whole text.
                jvmConfig=((Clob) jvmConfigObject).getSubString(1, (int) ((Clob) jvmConfigObject).length());
            } else {
                jvmConfig = (String) jvmConfigObject;
            }
            // Decryption is keyed by the resource id and has to come before the string search and
            // the parse, which both work on the plain JSON text.
            jvmConfig = InsightUtilApi.getDecryptedValue(resourceId, jvmConfig);

            JSONObject jvmConfigInfo = null;
            HashMap<String, Object> jvmConfigHashMap = new HashMap<String, Object>();
            // Stripped before parsing, so the agent pair never reaches the returned map.
            jvmConfig = removeAgentInfo(jvmConfig);
            jvmConfigInfo = (JSONObject) new JSONParser().parse(jvmConfig.trim());

            if (!jvmConfigInfo.keySet().isEmpty()) {
                Iterator<String> jvmConfigIterator = jvmConfigInfo.keySet().iterator();
                while (jvmConfigIterator.hasNext()) {
                    String configKey = jvmConfigIterator.next();
                    // E.g. the key "Java Arguments" becomes "JavaArguments", the key
                    // getJavaArgsAsList looks up, and "Class-Path" becomes "ClassPath".
                    jvmConfigHashMap.put(configKey.replaceAll("[ -]", ""), jvmConfigInfo.get(configKey).toString());
                }
            }
            return jvmConfigHashMap;
        }
        catch (Exception e){
            APMInsightLogger.getClientLogger().log(Level.WARNING,"Unable to fetch jvm environment info",e);
        }
    return new HashMap();
    }

    /**
     * Cuts out one ,"Agent...":"..." pair by plain string search. The pair must be written with a
     * comma before it and a string value with no escaped quotes; text without such a pair is
     * returned unchanged. E.g. {"a":"1","Agent":"x","b":"2"} becomes {"a":"1","b":"2"}.
     */
    private static String removeAgentInfo(String jvmConfig){
        // startIndex points at the comma, so the cut also removes the separator that joined the
        // pair to the one before it.
        int startIndex = jvmConfig.indexOf(",\"Agent");
        if(startIndex == -1){
            return jvmConfig;
        }
        // This first quote is the one opening the key, right after the comma.
        int endIndex = jvmConfig.indexOf("\"", startIndex);
        // Three more quotes are skipped: the one closing the key, the one opening the value and
        // the one closing the value, leaving endIndex on that last quote.
        for(int i=0;i<3;i++){
            endIndex = jvmConfig.indexOf("\"",endIndex+1);
        }
        String modifiedJvmConfig = jvmConfig.substring(0, startIndex);
        // Text resumes just after the value's closing quote, which is the next comma or the
        // closing brace, so the JSON stays well formed.
        modifiedJvmConfig = modifiedJvmConfig.concat(jvmConfig.substring(endIndex+1));
        return modifiedJvmConfig;
    }

    public static List getJavaArgsAsList(HashMap<String, Object> jvmConfigHashMap){
        final String JAVA_ARGS = "JavaArguments";
        // The cast relies on the map from getJvmEnvironment, where all values are Strings; a value
        // of two characters or fewer is treated as having no arguments.
        if (jvmConfigHashMap.containsKey(JAVA_ARGS) && ((String) jvmConfigHashMap.get(JAVA_ARGS)).length() > 2) {
            String javaArgs = (String) jvmConfigHashMap.get(JAVA_ARGS);
            // The value is the toString() of a JSON array, e.g. ["-Xmx1g","-Dfoo"]. Dropping two
            // characters at each end leaves -Xmx1g","-Dfoo, and splitting on "," gives [-Xmx1g,
            // -Dfoo]. An empty array, [], gives an empty list.
            javaArgs = javaArgs.substring(2,javaArgs.length()-2);
            // The separator has no regex metacharacters, so split matches the literal quote,
            // comma, quote.
            String javaArgList[] = javaArgs.split("\",\"");
            // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or
            // remove elements; the empty case returns a growable ArrayList instead.
            return Arrays.asList(javaArgList);
        }
        return new ArrayList();
    }

    /**
     * Splits the value on ':' only, e.g. "a.jar:lib/b.jar" gives [a.jar, lib/b.jar]; an empty
     * value gives a one-element list holding the empty string, and a missing key gives an empty
     * list.
     */
    public static List getPathAsList(HashMap<String, Object> jvmConfigHashMap, String configKey){
        if (jvmConfigHashMap.containsKey(configKey)) {
            String classPath = (String) jvmConfigHashMap.get(configKey);
            String classPathList[] = classPath.split(":");
            return Arrays.asList(classPathList);
        }
        return new ArrayList();
    }

    public static List<Object[]> getMemoryPoolDetails(RequestInfo requestInfo, String queryKey, boolean isLastPollData) {
        try     {
            Long[] timePair = requestInfo.getTimePair();
            // The leading null sits at index 0, the table name index passed to constructQuery. The
            // last-poll variant repeats the null and parent id pair before the time range,
            // matching a template with two such groups.
            Object[] params = isLastPollData ?
                    new Object[]{null, getParentIdParam(requestInfo), null, getParentIdParam(requestInfo), timePair[0], timePair[1]}
                    : new Object[]{null, getParentIdParam(requestInfo), timePair[0], timePair[1]};
            requestInfo.getPartitionContext().setDataTableType(APMDataTableType.JVM_MEMORY_METRIC_DATA);
            String query = constructQuery(queryKey, params, requestInfo, 0);
            List<Object[]> memPoolData = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

            for (Object[] eachPoolDataInNew : memPoolData) {
                // Pool codes in column 0 are replaced in place by names; a column that does not
                // come back as an Integer throws here, and the whole result becomes an empty list.
                eachPoolDataInNew[0] = MetricConstants.MemoryPool.getPoolNameForValue((Integer) eachPoolDataInNew[0]);
            }
            return memPoolData;
        }
        catch (Exception ex){
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occurred while fetching Memory Details for table view.", ex);
        }
    return new ArrayList<Object[]>();
    }

    public static Map getJvmMetrics(RequestInfo requestInfo) {
        try {
            String queryKey = "get.jvmMetrics.forins";
            Long[] timePair = requestInfo.getTimePair();
            DataTableType cdtType = APMDataTableType.JVM_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] params = new Object[]{null, getParentIdParam(requestInfo), timePair[0], timePair[1]};
            String query = constructQuery(queryKey, params, requestInfo, 0);
            Map resultMap = new HashMap();
            // Only the first row is kept; column names become the map keys.
            SQLQueryAPI.fillFirstResultInMap(query,resultMap, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // Keys are lower-cased, so callers look up metrics without depending on the database's
            // column name case.
            return APMInsightClientUtilAPI.convertMapKeysToLowerCase(resultMap);
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching jvm Details for table view.", ex);
        }
        return new HashMap();
    }

    /**
     * Works in two passes. The first reads GC rows for the request's range, sorted by the
     * requested attribute, and keys each by GC name as [name, col1, col2, 0, 0]. The second reads
     * all-time totals and adds their columns 3 and 4 into slots 3 and 4. E.g. range rows G1Young
     * and G1Old with a totals row G1Old (5, 20) give G1Old slots 5 and 20, G1Young keeps 0 and 0.
     */
    public static List<Object[]> getSortedGCList(RequestInfo requestInfo){
        try{

            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Long[] timePair = requestInfo.getTimePair();
            Object[] params = {null,getParentIdParam(requestInfo),timePair[0],timePair[1]};
            // Only a plain identifier is taken as the sort attribute, since it goes into the query
            // as a column name; null or anything else falls back to currenttime.
            String sortByAttribute = isColumnName(requestInfo.getAttribute()) ? requestInfo.getAttribute() : "currenttime";
            String query = constructQuery("get.gc.metrics", Utils.mergeArrays(params, new Object[]{sortByAttribute}), requestInfo, 0);
            List<Object[]> currentDataList = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // LinkedHashMap keeps the order the sorted query returned; a repeated GC name replaces
            // the earlier row but keeps its position.
            Map<String, Object[]> gcDataMap = new LinkedHashMap<>();
            for(Object[] eachObj: currentDataList){
                gcDataMap.put((String) eachObj[0], new Object[]{eachObj[0],eachObj[1],eachObj[2],0,0});
            }

            // A start of -1 lets the max-time query cover all stored data up to now, though
            // constructQuery still resolves partition tables from the request's own time pair.
            Object[] totalsParams = {null,getParentIdParam(requestInfo), -1, System.currentTimeMillis()};
            String ctQuery = constructQuery("get.gc.max.ct", totalsParams, requestInfo, 0);
            // The max-time query text is nested as a parameter of the totals query rather than run
            // on its own.
            query = constructQuery("get.gc.total.metrics", new Object[]{null, ctQuery}, requestInfo, 0);
            List<Object[]> totalDataList = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for(Object[] eachObj: totalDataList){
                String gcname = (String) eachObj[0];
                Object[] gcData = gcDataMap.get(gcname);
                // Totals for GC names absent from the requested range are skipped, so the result
                // lists only names seen in that range.
                if(gcData == null){
                    continue;
                }
                gcData[3] = StringUtils.getAsLong(gcData[3]) + StringUtils.getAsLong(eachObj[3]);
                gcData[4] = StringUtils.getAsLong(gcData[4]) + StringUtils.getAsLong(eachObj[4]);
                gcDataMap.put(gcname, gcData);
            }
            return new ArrayList<Object[]>(gcDataMap.values());
        }catch(Exception ex){
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching GC metrics in sorted order.",ex);
        }
        return new ArrayList();
    }


    /**
     * E.g. "gctime" and "_x1" match, while "gc time", "1x" and "" do not.
     */
    private static boolean isColumnName(String name) {
        return name != null && name.matches("[A-Za-z_][A-Za-z0-9_]*");
    }

    public static Long getJvmUptime(RequestInfo requestInfo){
        try{
            String query = SQLQueryAPI.getSQLString("get.jvmuptime.byins", new Object[]{getParentIdParam(requestInfo)});
            Object result = SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // -1 stands for no stored uptime as well as for a failed query.
            return result == null ? -1 : StringUtils.getAsLong(result);
        }catch(Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch jvm uptime.", ex);
        }
        return -1l;
    }

    public static List<Object[]> getGCRawDataList(String gcName, RequestInfo requestInfo){
        try{
            String queryKey = "get.gc.rawdata.forins";
            Long[] timePair = requestInfo.getTimePair();
            // The GC name comes right after the table name slot, before the parent id and the time
            // range.
            Object[] queryParams = {null,gcName,getParentIdParam(requestInfo),timePair[0], timePair[1]};
            DataTableType cdtType = APMDataTableType.JVM_GC_DATA;

            requestInfo.getPartitionContext().setDataTableType(cdtType);

            String query = constructQuery( queryKey, queryParams, requestInfo, 0);
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching GC raw data list.", ex);
        }
        return new ArrayList<Object[]>();
    }

    public static List<Object[]> getThreadDetails(RequestInfo requestInfo){
        try {
            String queryKey = "get.threads.rawdata.forins";
            Long[] timePair = requestInfo.getTimePair();
            // Thread counts are read from the general JVM metric table, not from a table of their
            // own.
            DataTableType cdtType = APMDataTableType.JVM_METRIC_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] queryParams = {null,getParentIdParam(requestInfo),timePair[0], timePair[1]};
            String query = constructQuery( queryKey, queryParams, requestInfo, 0);
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching thread details.", ex);
        }
        return new ArrayList<Object[]>();
    }

    public static List<Object[]> getDeadLockThreads(RequestInfo requestInfo){
        try {
            String queryKey = "get.threads.dl.forins";
            Long[] timePair = requestInfo.getTimePair();
            // Deadlock rows have their own table type, also used by getDeadLockThreadTraceInfo.
            DataTableType cdtType = APMDataTableType.JVM_DLT_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] queryParams = {null,getParentIdParam(requestInfo),timePair[0], timePair[1]};
            String query = constructQuery( queryKey, queryParams, requestInfo, 0);
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching deadlock thread details.", ex);
        }
        return new ArrayList<Object[]>();
    }

    public static Map getDeadLockThreadTraceInfo(RequestInfo requestInfo){
        // The request's subCategoryId holds the stack trace id as a String.
        String resourceToLoadId = (String) requestInfo.getCustom("subCategoryId");
        long stackTraceId = StringUtils.getAsLong(resourceToLoadId);
        // A missing or non-positive id returns null, while a failed query returns an empty map, so
        // callers can tell the two apart.
        if(stackTraceId>0) {
            String queryKey = "get.dl.thread.traceinfo";
            DataTableType cdtType = APMDataTableType.JVM_DLT_DATA;
            requestInfo.getPartitionContext().setDataTableType(cdtType);
            Object[] queryParams = {null,getParentIdParam(requestInfo), stackTraceId};
            Map traceInfoDetails = new HashMap();
            try {
                String query = constructQuery(queryKey, queryParams, requestInfo, 0);
                SQLQueryAPI.fillFirstResultInMap(query, traceInfoDetails, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            } catch (Exception e) {
                APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching deadlock thread traceinfo details.",e);
            }
            return traceInfoDetails;
        }
        return null;
    }

    private static String constructQuery(String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex) throws Exception{
        // The clone hands the query constructor a snapshot, so later changes to the request's
        // context do not affect this query; the data table type must already be set on the request
        // before this call.
        PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
        Long[] time = requestInfo.getTimePair();
        // Both collector branches call the same getTables, which can return several tables when
        // the time pair spans more than one partition.
        String[] tableNames = InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) ? DefaultPartitionHandler.getTables(context, time[0], time[1]) : DefaultPartitionHandler.getTables(context, time[0], time[1]);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, time);
        String query;
        // For get.gc.metrics across two or more tables, the sort attribute, always the last
        // parameter, is also passed as the second union parameter so the combined result can be
        // ordered; slot 0 stays null.
        if(tableNames.length>1 && queryKey.equalsIgnoreCase("get.gc.metrics")){
            Object[] unionQueryParams = new Object[2];
            //Adding sort by value to union query param
            unionQueryParams[1] = queryParams[queryParams.length-1];
            query = qC.constructQuery(queryKey, tableNames, queryParams, tableNameIndex,unionQueryParams);
        }else{
            query = qC.constructQuery(queryKey, tableNames, queryParams, tableNameIndex,null);
        }
        return query;
    }

    /**
     * The first instance's type decides for the whole application: only Java instances have CPU
     * queried, keyed by the first result column. For other types, or when the query fails, every
     * instance maps to "-", e.g. ids 11 and 12 give {11: "-", 12: "-"}. No instances gives an
     * empty map.
     */
    public static Map getCPUUtilForInstanceSplitup(RequestInfo reqInfo, ApplicationInfo appInfo) {
        List<Long> instanceIdList = appInfo.getInstanceIdsAsList();
        Map<Long, String> emptyValueMap = new HashMap<>();
        if (instanceIdList.isEmpty()) {
            return emptyValueMap;
        }
        InstanceInfo instanceInfo = appInfo.getInstanceInfoById(instanceIdList.get(0));
        String instanceType = instanceInfo.getiType().name();
        if ("Java".equalsIgnoreCase(instanceType)) {
            reqInfo.getPartitionContext().setDataTableType(APMDataTableType.JVM_METRIC_DATA);
            Long[] timePair = reqInfo.getTimePair();
            // All instance ids go into one query as a comma-separated list.
            Object[] queryParams = new Object[]{null, StringUtils.getAsCSV(instanceIdList, false), timePair[0], timePair[1]};
            try {
                String query = constructQuery("get.cpuutil.forins", queryParams, reqInfo, 0);
                return SQLQueryAPI.getAsMapForColumnKey(query, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            } catch (Exception e) {
                APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching CPU usage for instance splitup.", e);
            }
        }
        String emptyValue = "-";
        for (Long instanceId : instanceIdList) {
            emptyValueMap.put(instanceId, emptyValue);
        }
        return emptyValueMap;
    }

    /**
     * Checks for any raw JVM metric row in the last 30 days ending now, regardless of the
     * request's own range. The request's context is cloned, so its table type and data type stay
     * unchanged.
     */
    public static boolean hasJVMData(RequestInfo requestInfo){
        try {
            PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
            context.setDataTableType(APMDataTableType.JVM_METRIC_DATA);
            context.setDataType(DataType.RAW);
            Long[] timePair = new Long[]{0l, System.currentTimeMillis()};
            timePair[0] = timePair[1] - 30*APMInsightConstants.ApmTimeUnit.Day.getValue();
            APMInsightQueryConstructor queryConstructor = new APMInsightQueryConstructor(context, timePair);
            // For application scope the column name itself is passed where an id would go;
            // otherwise the scope id is passed as a Long.
            String emptyTableCheckQuery = queryConstructor.constructQuery("non.empty.table.check",context,new Object[]{null,"INSTANCEID",requestInfo.getScope().equals(ResourceType.APPLICATION) ? "INSTANCEID" : Long.valueOf(requestInfo.getScopeId())},0);
            // A count of zero or less, or any failure, means no JVM data.
            if (StringUtils.getAsInteger(SQLQueryAPI.getFirstValue(emptyTableCheckQuery,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()))<=0) {
                return false;
            }
        }catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in checking the existence of jvm metrics for resource - "+requestInfo.getScopeId(),e);
            return false;
        }
        return true;
    }

}
