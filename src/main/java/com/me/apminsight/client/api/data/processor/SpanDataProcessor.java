/*
 * Takes a batch of trace spans from an agent's request body and turns each span into span,
 * exception and funnel records, which are then written out together. The instance is resolved once
 * from the instance_id parameter, and its application, all-traces setting, request attributes,
 * monitor status and config are loaded a single time and shared by every span. Each span runs a
 * fixed series of steps: drop checks on instance id, monitor status and name, skip lists,
 * grouping, URL handling, tracking and ignored-status checks, then config processing and
 * TraceSpanProcessor. An exception inside one span is logged and only that span is lost.
 */
package com.me.apminsight.client.api.data.processor;

import com.manageengine.apminsight.collector.operation.Operation;
import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.APMInsightConstants;
import com.manageengine.apminsight.server.dao.APMRequestAttribute;
import com.manageengine.apminsight.server.dao.ApplicationInfo;
import com.manageengine.apminsight.server.dao.InstanceInfo;
import com.manageengine.apminsight.server.dataprocessor.RequestAttributeEvaluator;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;
import com.manageengine.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SpanDataProcessor {

    public static void process(HttpServletRequest request, HttpServletResponse response, Operation operation) throws Exception {
        JSONParser parser = new JSONParser();
        // The body must parse to a JSON array; a failure here happens before the loop and leaves
        // process with the exception.
        JSONArray traceSpanDataList = (JSONArray) parser.parse(InsightUtilApi.getStreamData(request, operation));
        JSONArray tracespanMetrics = new JSONArray();
        JSONArray errorsAndExceptionMetrics = new JSONArray();
        JSONArray funnelEvents = new JSONArray();
        String agentIdKey = request.getParameter("instance_id");
        // The mapped key from the query string is turned into the resource id used for every
        // lookup below.
        Long resourceId = InsightUtilApi.getIdFromMappedKey(agentIdKey);
        ApplicationInfo applicationInfo = APMInsightDBUtil.getApplicationInfoForInsId(resourceId);
        InstanceInfo instanceInfo = applicationInfo.getInstanceInfoById(resourceId);
        long appId = instanceInfo.getApplicationId();
        Long userId = InsightUtilApi.getActualUserId();
        boolean isAllTracesEnabledForApp = APMInsightDBUtil.isAllTracesEnabled(applicationInfo, null,
            APMInsightDBUtil.getAgentConfigForInstanceId(resourceId));
        List<APMRequestAttribute> attributes = new ArrayList<>();
        // Request attributes are loaded only when all traces are on for the application or the
        // user; otherwise an empty list reaches applyConfigInfo.
        boolean isAllTracesEnabled = isAllTracesEnabledForApp || InsightUtilApi.isAllTracesEnabledForUser(userId);
        if (isAllTracesEnabled) {
            attributes = InsightUtilApi.getRequestAttributesForApplication(appId, userId);
        }
        RequestAttributeEvaluator requestAttributeEvaluator = new RequestAttributeEvaluator();
        // Status is fetched for this single resource once and reused for each span.
        HashMap<Long, Long> resourceIdVsMonitorStatus = InsightUtilApi.getMonitorStatus(Arrays.asList(resourceId));
        // Later steps read its "agent_specific_info" and "agent_config" entries.
        final JSONObject config = InsightUtilApi.getProfileIdForApplication(appId);
        for (Object traceSpanObject : traceSpanDataList) {
            try {
                JSONObject traceSpan = (JSONObject) traceSpanObject;
                if (traceSpan != null && traceSpan.containsKey("apm")) {
                    JSONObject apmData = (JSONObject) traceSpan.get("apm");
                    JSONObject appInfo = (JSONObject) apmData.get("application_info");
                    JSONObject methodInfo = (JSONObject) apmData.get("method_info");
                    JSONArray spanInfo = (JSONArray) methodInfo.get("span_info");
                    JSONObject transactionInfo = (JSONObject) apmData.get("transaction_info");
                    // The payload's instance_id is only tested for emptiness, since the next lines
                    // overwrite it with the server-resolved ids.
                    if (StringUtils.isEmptyString(String.valueOf(appInfo.get("instance_id")))) {
                        APMInsightLogger.getLogger().log(Level.WARNING, "Dropped {0} transaction because instance id is empty", new String[]{(String) transactionInfo.get("t_name")});
                        continue;
                    }
                    appInfo.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue(), resourceId);
                    appInfo.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue(), appId);
                    Long monitorStatus = resourceIdVsMonitorStatus.get(resourceId);
                    TxnInfoProcessor txnProcessor = new TxnInfoProcessor(transactionInfo);
                    MethodInfoProcessor methodProcessor = new MethodInfoProcessor(methodInfo);
                    TraceSpanProcessor traceSpanProcessor = new TraceSpanProcessor();
                    // Any status that does not convert to 0 drops the span.
                    if(StringUtils.getAsInteger(monitorStatus) != 0) {
                        APMInsightLogger.getLogger().log(Level.WARNING, "Dropped {0} transaction because instance is not active", new String[]{(String) transactionInfo.get("t_name")});
                        continue;
                    }
                    String transaction = (String) transactionInfo.get("t_name");
                    // A name made only of slashes splits to an empty array, e.g. "/" or "///", and
                    // is dropped as well.
                    if (StringUtils.isEmptyString(transaction) || transaction.split("/").length == 0) {
                        APMInsightLogger.getLogger().log(Level.WARNING, "Dropped APMData due to empty transaction name");
                        continue;
                    }
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Processing APMData for {0} transaction", new String[]{transaction});

                    // Skip checks run on the name as the agent sent it, before grouping renames
                    // it.
                    if (checkAndDropTransaction((JSONObject) config.get("agent_specific_info"), transactionInfo)) {
                        continue;
                    }
                    checkAndGroupTransaction((JSONObject) config.get("agent_specific_info"), transactionInfo);
                    txnProcessor.setExactURL();
                    txnProcessor.obfuscateURL((JSONObject) config.get("agent_specific_info"));
                    // Tracking is checked after grouping and URL handling, so a disabled type is
                    // dropped only after those steps.
                    if (!isTrackingEnabled(config, transactionInfo)) {
                        // transaction_type 1 is a web transaction, anything else is background
                        if (((Long) transactionInfo.get("transaction_type")).longValue() == 1L) {
                            APMInsightLogger.getLogger().log(Level.WARNING, "Dropping transaction because web transaction tracking is disabled");
                        } else {
                            APMInsightLogger.getLogger().log(Level.WARNING, "Dropping transaction because background transaction tracking is disabled");
                        }
                        continue;
                    }
                    if (checkIfErrorCodeSetToBeIgnored((JSONObject) config.get("agent_specific_info"), transactionInfo)) {
                        APMInsightLogger.getLogger().log(Level.WARNING, "Dropping transaction because {0} status code is set to be ignored", new String[]{""+transactionInfo.get("httpcode")});
                        continue;
                    }
                    // Only the first entry of span_info is passed, and here the result affects
                    // only the log line.
                    if (txnProcessor.checkIfTransactionIsError((JSONObject) spanInfo.get(0))) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Transaction {0} marked as error transaction", new String[]{(String) transactionInfo.get("t_name")});
                    }
                    // Transaction processing reads agent_specific_info, while method processing
                    // below reads agent_config.
                    applyConfigInfo((JSONObject) config.get("agent_specific_info"),txnProcessor, appId, attributes, requestAttributeEvaluator);
                    methodProcessor.applyConfigInfo((HashMap) config.get("agent_config"), appInfo);

                    // The metrics gathered so far from earlier spans are passed in along with this
                    // span's processors.
                    JSONObject metricsData = traceSpanProcessor.processInstanceTrace(appInfo, methodProcessor, txnProcessor, tracespanMetrics);
                    JSONArray traceMetrics = (JSONArray) metricsData.get("span_data");
                    JSONArray exceptionMetrics = (JSONArray) metricsData.get("exception_data");
                    JSONArray funnelData = (JSONArray) metricsData.get("funnel_data");
                    // span_data and exception_data are read without a null check; funnel_data
                    // alone may be absent.
                    if (traceMetrics.size() > 0) {
                        tracespanMetrics.addAll(traceMetrics);
                    }
                    if (exceptionMetrics.size() > 0) {
                        errorsAndExceptionMetrics.addAll(exceptionMetrics);
                    }
                    if(funnelData != null && funnelData.size()>0) {
                        funnelEvents.addAll(funnelData);
                    }
                } else {
                    APMInsightLogger.getLogger().log(Level.WARNING, "Dropped invalid trace span data");
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while processing the trace spans data", e);
            }
        }
        // Trace data and funnel events are written only when app logs are enabled, while
        // exceptions are written whenever there are any.
        if(InsightUtilApi.isAppLogsEnabled() && tracespanMetrics.size()>0) {
            InsightUtilApi.insertDataToAppLogs("s247apmtracedata", tracespanMetrics);
        }
        if(!errorsAndExceptionMetrics.isEmpty()) {
            InsightUtilApi.insertDataToAppLogs("s247apmexceptions", errorsAndExceptionMetrics);
        }
        if(InsightUtilApi.isAppLogsEnabled() && !funnelEvents.isEmpty()) {
            InsightUtilApi.insertSpanEventsToFunnel(funnelEvents);
        }
    }

    /**
     * Runs the transaction processor's steps in a fixed order, from name formatting through to the
     * essential-header check.
     */
    private static void applyConfigInfo(JSONObject config, TxnInfoProcessor txnProcessor, Long applicationId, List<APMRequestAttribute> attributes, RequestAttributeEvaluator requestAttributeEvaluator) {
        txnProcessor.formatTransactionName();
        txnProcessor.processRequestAttribute(attributes, requestAttributeEvaluator);
        txnProcessor.setTransactionDuration();
        txnProcessor.processRequestHeaders(config);
        txnProcessor.processResponseHeaders(config);
        txnProcessor.processExtRequestHeaders(config);
        txnProcessor.processExtResponseHeaders(config);
        txnProcessor.processCustomParams(config);
        txnProcessor.processRequestParams(config);
        txnProcessor.processInputParams(config);
        txnProcessor.processCPUTime(config);
        txnProcessor.processMemoryAllocation(config);
        txnProcessor.processNetworkBytes(config);
        txnProcessor.checkEssentialHeaders();
    }

    private static boolean checkIfErrorCodeSetToBeIgnored(JSONObject config, JSONObject transactionInfo) {
        // Concatenation turns the code into text, e.g. 404 becomes "404", and a missing code
        // becomes "null".
        String httpcode = "" + transactionInfo.get("httpcode");
        // Matching is exact per comma-separated entry, so in "404, 500" the second entry is " 500"
        // and does not match "500".
        List<String> httpErrorsIgnoreList = Arrays.asList(((String) config.get("http.errors.ignore")).split(","));
        return httpErrorsIgnoreList.contains(httpcode);
    }

    /**
     * Web transactions (type 1) read transaction.trace.enabled from agent_config; every other type
     * reads bgtransaction.tracking.enabled from agent_specific_info.
     */
    private static Boolean isTrackingEnabled(JSONObject config, JSONObject transactionInfo) {
        if (((Long) transactionInfo.get("transaction_type")).longValue() == 1L) {
            return (Boolean) ((HashMap) config.get("agent_config")).get("transaction.trace.enabled");
        }
        return (Boolean) ((HashMap) config.get("agent_specific_info")).get("bgtransaction.tracking.enabled");
    }


    /**
     * Each config line has the form regex=group; a line whose split on "=" does not give exactly
     * two parts is ignored.
     */
    private static void checkAndGroupTransaction(JSONObject config, JSONObject transactionInfo) {
        String transactionGrouping = (String) config.get("transaction.grouping");
        String[] lines = transactionGrouping.split("\n");
        Map<String, String> transactionGroupingmap = new HashMap<String, String>();

        for (String line : lines) {
            String[] keyValue = line.split("=");
            if (keyValue.length == 2) {
                String groupName = keyValue[1];
                // A group name without a leading slash gets one, e.g. "/api/user/.*=users" maps to
                // "/users", and a repeated regex keeps its last line.
                transactionGroupingmap.put(keyValue[0], groupName.startsWith("/") ? groupName : "/" + groupName);
            }
        }
        // HashMap iteration order, not line order, decides which group wins when more than one
        // regex matches; the first full match renames and stops.
        for (Map.Entry<String, String> entry : transactionGroupingmap.entrySet()) {
            String transactionGroupingRegex = entry.getKey();
            String transactionGroupingName = entry.getValue();
            Pattern pattern = Pattern.compile(transactionGroupingRegex);
            // matches() needs the whole name to match, e.g. "/api/user/42" matches "/api/user/.*".
            Matcher matcher = pattern.matcher((String) transactionInfo.get("t_name"));
            if (matcher.matches()) {
                transactionInfo.put("t_name", transactionGroupingName);
                APMInsightLogger.getLogger().log(Level.SEVERE, "Grouped {0} transaction due to transaction.grouping {1}", new String[]{(String) transactionInfo.get("t_name"), transactionGroupingRegex});
                return;
            }
        }
    }

    /**
     * Returns true when the name fully matches either the extension list or any skip pattern,
     * checked in that order.
     */
    private static Boolean checkAndDropTransaction(JSONObject config, JSONObject transactionInfo) {
        String transactionSkipListening = (String) config.get("transaction.skip.listening");
        Pattern pattern = Pattern.compile(getTransactionSkipListeningRegex(transactionSkipListening));
        Matcher matcher = pattern.matcher((String) transactionInfo.get("t_name"));

        if (matcher.matches()) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Dropped {0} transaction due to transaction.skip.listening", new String[]{(String) transactionInfo.get("t_name")});
            return true;
        }
        String transactionSkipPatterns = (String) config.get("transaction.skip.patterns");
        List<String> transactionSkipPatternsList = Arrays.asList(transactionSkipPatterns.split(","));
        for (String transactionSkipPattern : transactionSkipPatternsList) {
            // Each "*" becomes ".*", e.g. "/health*" becomes "/health.*" and matches
            // "/health/check", while other regex characters pass through unchanged.
            transactionSkipPattern = transactionSkipPattern.replaceAll("\\*", ".*");
            pattern = Pattern.compile(transactionSkipPattern);
            matcher = pattern.matcher((String) transactionInfo.get("t_name"));
            if (matcher.matches()) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Dropped {0} transaction due to transaction.skip.patterns", new String[]{(String) transactionInfo.get("t_name")});
                return true;
            }
        }
        return false;
    }

    private static String getTransactionSkipListeningRegex(String transactionSkipListening) {
        // Builds an extension-suffix regex, e.g. "*.css,*.js" becomes "(.*)\.(css|js)", matching
        // names ending in ".css" or ".js".
        return "(.*)\\." + "(" + transactionSkipListening.replaceAll("\\*\\.", "").replaceAll(",", "|") + ")";
    }
}
