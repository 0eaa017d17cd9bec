/*
 * Builds a dependency flow graph of applications around one viewed application for the request's
 * time range, from metrics queried out of application logs. The constructor loads every
 * application's info and monitor status. It then has populateData run three queries: direct path
 * rows, rows naming the viewed application's parents, and async rows. Their results feed one
 * shared FlowMapData through a fixed order of passes. Nodes are cached by application id and links
 * join node names, so the id and name maps must stay in step with the graph. Callers read the
 * finished graph with getMappingDetails.
 */
package com.me.apminsight.client.api.data.helpers.dao;

import com.manageengine.apminsight.common.logging.APMInsightLogger;
import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ApplicationInfo;
import com.manageengine.apminsight.server.db.APMInsightDBUtil;
import com.manageengine.apminsight.server.util.APMInsightUtil;
import com.manageengine.apminsight.server.util.InsightUtilApi;
import com.manageengine.logs.client.util.DataLakeClientUtilService;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.LinkData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Instances are single use: all work happens in the constructor, and the maps below hold state
 * shared by every pass.
 */
public class ApplicationPathFlowMap {

    private String applicationName;
    private Long applicationId;
    /**
     * Time range from the request, passed unchanged to every log query.
     */
    private Long[] timePair;
    /**
     * Rows grouped by callee application, each holding parent applications and, under each parent,
     * semicolon-separated paths with summed counts and times.
     */
    private JSONArray mappingData;
    /**
     * Rows naming a parentapp of the viewed application with summed counts; each becomes one link
     * into the viewed application.
     */
    private JSONArray parentMappingData;
    /**
     * Same shape as mappingData, processed in the async pass.
     */
    private JSONArray asyncMappingData;
    private FlowMapData graphData = new FlowMapData();
    private String entityType;
    private String applicationIdString;
    /**
     * Caches base string to id conversions, null results included.
     */
    private Map<String, Long> baseStringVsAppId = new HashMap<>();
    /**
     * One node per application id; the async pass can overwrite an entry with a new node.
     */
    private Map<Long, NodeData> appIdVsNode = new HashMap<>();
    private Map<Long, ApplicationInfo> allAppInfo = new HashMap<>();
    /**
     * Stays empty if the status lookup fails, so nodes are then built with a null status.
     */
    private Map<Long, Integer> appIdVsMonitorStatus = new HashMap<>();
    /**
     * Name to id map used to resolve link sources, which LinkData holds only by name; two
     * applications sharing a name resolve to whichever was added last.
     */
    private Map<String, Long> appNameVsId = new HashMap<>();
    /**
     * Set only when the root node is created and zero until then; every contribution percentage
     * divides by it.
     */
    private Double viewingAppResponseTimeWeight = 0d;

    public ApplicationPathFlowMap(RequestInfo requestInfo, Long applicationId, String entityType) throws Exception {
        this.timePair = requestInfo.getTimePair();
        this.applicationId = applicationId;
        this.entityType = entityType;
        // The path and async queries filter on this base-converted id, while the parent query uses
        // the numeric id.
        this.applicationIdString = APMInsightUtil.getBaseConvertedApplicationId(applicationId);
        this.allAppInfo = APMInsightDBUtil.getAllApplicationInfo();
        // applicationName stays null when the viewed id has no application info.
        if (isAppPresent(applicationId)) {
            this.applicationName = allAppInfo.get(applicationId).getApplicationName();
        }
        // A status failure is logged and tolerated so the graph still builds.
        try {
            appIdVsMonitorStatus = DataLakeClientUtilService.getInstance().getCassStatusForApps();
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting current status for apps ", ex);
        }
        // The graph is complete once construction returns.
        populateData();
    }

    public void populateData() throws Exception {
        try {
            getMappingData();
            // A null main result ends early with an empty graph; the parent and async results are
            // then not used.
            if (mappingData == null) {
                return;
            }
            // The root must come first: it sets viewingAppResponseTimeWeight, which the
            // synchronous pass divides by for each path's contribution.
            createAndAddNode(applicationId, true, false);
            processMappingData(false, mappingData);
            // Runs before parent and async nodes and links exist, so only synchronous nodes get a
            // contribution and only synchronous links get calls and call_percentage.
            computeResponseTimeContribution();
            processParentMappingData();
            processMappingData(true, asyncMappingData);
            // Pruning comes last so it sees nodes from all three passes.
            checkForNoDataNode();
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in populating data", ex);
            throw new Exception("Error populating data", ex);
        }
    }

    private void getMappingData() throws Exception {
        try {
            Object[] queryParams = new Object[]{"s247metricsapmdata", applicationIdString};
            // Any entityType other than PATH uses the transaction query.
            String queryKey = entityType.equals("PATH") ? "logs.get.pathmetrics.by.appid" : "logs.get.txn.pathmetrics.by.appid";
            String query = SQLQueryAPI.getSQLString(queryKey, queryParams);
            // All three queries read the same table over the same time range in DESC order.
            mappingData = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", timePair, "DESC", query.trim());
            Object[] parentQueryParam = new Object[]{"s247metricsapmdata", applicationId};
            String parentQuery = SQLQueryAPI.getSQLString("logs.get.parent.pathmetrics.by.appid", parentQueryParam);
            parentMappingData = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", timePair, "DESC", parentQuery.trim());
            String asyncQuery = SQLQueryAPI.getSQLString("logs.get.async.pathmetrics.by.appid", queryParams);
            asyncMappingData = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", timePair, "DESC", asyncQuery.trim());
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting mapping data", ex);
            throw new Exception("Error getting mapping data", ex);
        }
    }

    private void processParentMappingData() throws Exception {
        try {
            for (Object apps : parentMappingData) {
                JSONObject app = (JSONObject) apps;
                Long parentappId = getApplicationIdFromBaseString((String) app.get("parentapp"));
                // A parent may already exist as an ordinary node from the synchronous pass.
                // setParent(true) then marks it so that contribution and no-data removal skip it.
                // A parent that is not a known application, such as a deleted one, is skipped.
                NodeData parentAppNode = appIdVsNode.get(parentappId) == null ? createAndAddNode(parentappId, false, true) : appIdVsNode.get(parentappId);
                if (parentAppNode == null) {
                    continue;
                }
                PathAppData parentAppDataObj = (PathAppData) parentAppNode.getData();
                parentAppDataObj.setParent(true);
                // Each parent row counts as one connection on the viewed application's node.
                NodeData appNode = appIdVsNode.get(applicationId);
                incrementCalls(appNode);
                JSONObject parentAppData = (JSONObject) apps;
                Long linkErrorCount = StringUtils.getAsLong(parentAppData.get("sum(errorcount)"));
                // Errors are folded in: request count is successes plus errors and response time
                // is success time plus error time, matching the synchronous pass.
                Long linkRequestCount = StringUtils.getAsLong(parentAppData.get("sum(requestcount)")) + linkErrorCount;
                Double linkErrorResponseTime = StringUtils.getAsDouble(parentAppData.get("sum(errorresponsetime)"));
                Double linkResponseTime = StringUtils.getAsDouble(parentAppData.get("sum(responsetime)")) + linkErrorResponseTime;
                Double linkSuccessResponseTime = StringUtils.getAsDouble(parentAppData.get("sum(responsetime)"));
                Long linkSuccessRequestCount = StringUtils.getAsLong(parentAppData.get("sum(requestcount)"));
                Map<String, Object> data = new HashMap<>();
                data.put("request_count", linkRequestCount);
                data.put("error_count", linkErrorCount);
                data.put("response_time", linkResponseTime / linkRequestCount);
                data.put("error_response_time", linkErrorCount > 0 ? linkErrorResponseTime / linkErrorCount : 0.0);
                data.put("total_error_response_time", linkErrorResponseTime);
                data.put("total_success_response_time", linkSuccessResponseTime);
                data.put("total_success_request_count", linkSuccessRequestCount);
                // The parent node receives this row's totals and an empty path list; the last
                // argument works out to sum(requestcount), the success count.
                setNodeMetrics(linkRequestCount, linkErrorCount, linkResponseTime, parentAppNode, new ArrayList<>(), linkErrorResponseTime, linkSuccessResponseTime, linkRequestCount - linkErrorCount);
                // Links run from the parent's name to the viewed application's name.
                LinkData link = new LinkData(parentAppNode.getName(), applicationName, data);
                graphData.addLink(link);
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing parent mapping data", ex);
            throw new Exception("Error processing parent mapping data", ex);
        }
    }

    private void processMappingData(boolean isAsync, JSONArray mappingData) throws Exception {
        try {
            // The outer loop picks the callee application, the middle loop one of its parent
            // applications, and the inner loop each distinct call path between them.
            for (Object apps : mappingData) {
                JSONObject app = (JSONObject) apps;
                Long appId = StringUtils.getAsLong(app.get("applicationid"));
                // Rows for ids with no application info are skipped whole.
                if (!isAppPresent(appId)) {
                    continue;
                }
                // In the async pass a fresh async node is created for the row's application and
                // replaces any map entry, so later lookups of that id in this pass find the async
                // node.
                NodeData appNode = isAsync ? createAndAddAsyncNode(appId) : getOrCreateNodeIfPresent(appId, false, false);
                if (appNode == null) {
                    continue;
                }
                Long requestCount = 0l, errorCount = 0l;
                Double responseTime = 0.0, errResponseTime = 0.0, successResponseTime = 0.0;
                Long totalSuccessRequestCount = 0l;
                JSONArray parentAppsData = (JSONArray) app.get("Value(s)");
                List<Map<String, Object>> pathMap = new ArrayList<>();
                for (Object parentApps : parentAppsData) {
                    // Connections count every parent group, including ones skipped just below for
                    // an unknown parent.
                    incrementCalls(appNode);
                    JSONObject parentAppData = (JSONObject) parentApps;
                    Long parentAppId = getApplicationIdFromBaseString((String) parentAppData.get("parentapp"));
                    NodeData parentAppNode = getOrCreateNodeIfPresent(parentAppId, false, false);
                    if (parentAppNode == null) {
                        continue;
                    }
                    JSONArray paths = (JSONArray) parentAppData.get("Value(s)");
                    Long linkRequestCount = 0l, linkErrorCount = 0l;
                    Double linkResponseTime = 0.0, linkErrorResponseTime = 0.0, linkSuccessResponseTime = 0.0;
                    Long linkSuccessRequestCount = 0l;
                    for (Object pathObj : paths) {
                        Map<String, Object> pathData = new HashMap<>();
                        JSONObject path = (JSONObject) pathObj;
                        // The path lists upstream applications as base-converted ids; the callee
                        // itself is appended after them.
                        String[] pathStr = ((String) path.get("path")).split(";");
                        List<Long> appIdsInPath = new ArrayList<>();
                        List<String> appNameInPath = new ArrayList<>();
                        boolean skipPath = false;
                        for (String pathApp : pathStr) {
                            Long pathAppId = getApplicationIdFromBaseString(pathApp);
                            NodeData pathNode = getOrCreateNodeIfPresent(pathAppId, false, false);
                            // One unknown application drops the whole path, so its counts reach
                            // neither the link nor the node.
                            if (pathNode == null) {
                                skipPath = true;
                                break;
                            }
                            appIdsInPath.add(pathAppId);
                            appNameInPath.add(pathNode.getName());
                        }
                        if (skipPath) {
                            continue;
                        }
                        NodeData currentAppNode = appIdVsNode.get(appId);
                        if (currentAppNode == null) {
                            continue;
                        }
                        appIdsInPath.add(appId);
                        appNameInPath.add(appIdVsNode.get(appId).getName());
                        long errCount = StringUtils.getAsLong(path.get("sum(errorcount)"));
                        // Example: sum(requestcount) 8, sum(errorcount) 2, sum(responsetime) 40
                        // and sum(errorresponsetime) 20 give request_count 10, total response time
                        // 60, response_time 6.0 and error_response_time 10.0.
                        long reqCount = StringUtils.getAsLong(path.get("sum(requestcount)")) + errCount;
                        double errRespTime = StringUtils.getAsDouble(path.get("sum(errorresponsetime)"));
                        double successRespTime = StringUtils.getAsDouble(path.get("sum(responsetime)"));
                        double respTime = StringUtils.getAsDouble(path.get("sum(responsetime)")) + errRespTime;
                        long successRequestCount = StringUtils.getAsLong(path.get("sum(requestcount)"));
                        pathData.put("request_count", reqCount);
                        pathData.put("error_count", errCount);
                        pathData.put("response_time", respTime / reqCount);
                        pathData.put("error_response_time", errCount > 0 ? errRespTime / errCount : 0.0);
                        pathData.put("total_error_response_time", errRespTime);
                        pathData.put("total_success_response_time", successRespTime);
                        pathData.put("total_success_request_count", successRequestCount);
                        pathData.put("app_id_in_path", appIdsInPath);
                        pathData.put("app_name_in_path", appNameInPath);
                        pathData.put("path", StringUtils.getAsCSV(appIdsInPath, false));
                        pathData.put("total_response_time", respTime);
                        // Error rate is a percentage rounded to three decimals; 2 errors in 10
                        // requests give 20.0.
                        pathData.put("error_rate", Math.round(100 * ((double) errCount / reqCount) * 1000) / 1000.0);
                        if (!isAsync) {
                            // Share of the root's weight spent on this path, so a total of 60
                            // against a weight of 300 gives 20.0; async paths get no contribution.
                            pathData.put("response_time_contribution", (respTime / viewingAppResponseTimeWeight) * 100);
                        }
                        pathMap.add(pathData);
                        linkRequestCount += reqCount;
                        linkErrorCount += errCount;
                        linkResponseTime += respTime;
                        linkErrorResponseTime += errRespTime;
                        linkSuccessResponseTime += successRespTime;
                        linkSuccessRequestCount += successRequestCount;
                    }
                    // A parent whose paths were all skipped, or summed to zero requests, gets no
                    // link and adds nothing to the node's totals, though any path entries it
                    // produced stay in pathMap.
                    if (linkRequestCount <= 0) {
                        continue;
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("request_count", linkRequestCount);
                    data.put("error_count", linkErrorCount);
                    data.put("response_time", linkResponseTime / linkRequestCount);
                    data.put("total_response_time", linkResponseTime);
                    data.put("error_response_time", linkErrorCount > 0 ? linkErrorResponseTime / linkErrorCount : 0.0);
                    data.put("total_error_response_time", linkErrorResponseTime);
                    data.put("total_success_response_time", linkSuccessResponseTime);
                    data.put("total_success_request_count", linkSuccessRequestCount);
                    // Node totals are the sums over the links kept for it.
                    requestCount += linkRequestCount;
                    errorCount += linkErrorCount;
                    responseTime += linkResponseTime;
                    errResponseTime += linkErrorResponseTime;
                    successResponseTime += linkSuccessResponseTime;
                    totalSuccessRequestCount += linkSuccessRequestCount;
                    LinkData link = new LinkData(parentAppNode.getName(), appNode.getName(), data);
                    graphData.addLink(link);
                }
                // Called even when no link was kept, so such a node ends with zero totals.
                setNodeMetrics(requestCount, errorCount, responseTime, appNode, pathMap, errResponseTime, successResponseTime, totalSuccessRequestCount);
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing mapping data", ex);
            throw new Exception("Error processing mapping data", ex);
        }
    }

    private NodeData createAndAddNode(Long appId, boolean isRoot, boolean isParent) throws Exception {
        try {
            ApplicationInfo applicationInfo = allAppInfo.get(appId);
            // Unknown ids are logged and return null; callers treat null as a skip.
            if (applicationInfo == null) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Application info null for application id:" + appId);
                return null;
            }
            // Recording the name here lets computeResponseTimeContribution find a link source's
            // node from the link's name.
            appNameVsId.put(applicationInfo.getApplicationName(), appId);
            // The type label comes from the first instance, so the application must have at least
            // one instance; the 0 and APPLICATION arguments are fixed for every node.
            PathAppData appData = new PathAppData(appIdVsMonitorStatus.get(appId), applicationInfo.getInstanceCount(),
                    applicationInfo.getHostCount(), appId, 0, "APPLICATION", (isRoot), applicationInfo.getInstances()[0].getiType().getDisplayName().toUpperCase(), isParent);
            NodeData appNode = new NodeData(applicationInfo.getApplicationName(), appData);
            if (isRoot) {
                // Only the root queries its own totals, taking the first result row, instead of
                // summing links.
                JSONObject appNodedata = (JSONObject) InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", timePair, "DESC", SQLQueryAPI.getSQLString("logs.get.node.data.by.appid", new Object[]{"s247metricsapmdata", appId})).get(0);
                long errorCount = StringUtils.getAsLong(appNodedata.get("sum(errorcount)"));
                double errResponseTime = StringUtils.getAsDouble(appNodedata.get("sum(errorresponsetime)"));
                double successResponseTime = StringUtils.getAsDouble(appNodedata.get("sum(responsetime)"));
                long successCount = StringUtils.getAsLong(appNodedata.get("sum(requestcount)"));
                appData.setMetricData(successCount + errorCount, errorCount, successResponseTime + errResponseTime, errResponseTime, successResponseTime, successCount);
                // The weight is the product of the root's response time and request count as
                // PathAppData reports them; since contributions divide by this double, a zero
                // weight makes them infinite or NaN rather than throwing.
                viewingAppResponseTimeWeight = appData.getResponseTime() * appData.getRequestCount();
            }
            // The node goes into the graph and the id map together, keeping them in step.
            graphData.addNode(appNode);
            appIdVsNode.put(appId, appNode);
            return appNode;
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in creating and adding node", ex);
            throw new Exception("Error creating and adding node", ex);
        }
    }

    /**
     * Works like createAndAddNode for a node that is neither root nor parent, but passes an extra
     * true flag, queries no metrics, and neither checks for nor reuses an existing node.
     */
    private NodeData createAndAddAsyncNode(Long appId) throws Exception {
        try {
            ApplicationInfo applicationInfo = allAppInfo.get(appId);
            if (applicationInfo == null) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Application info null for application id:" + appId);
                return null;
            }
            appNameVsId.put(applicationInfo.getApplicationName(), appId);
            PathAppData appData = new PathAppData(appIdVsMonitorStatus.get(appId), applicationInfo.getInstanceCount(),
                    applicationInfo.getHostCount(), appId, 0, "APPLICATION", (false) , applicationInfo.getInstances()[0].getiType().getDisplayName().toUpperCase(), (false),(true));
            NodeData appNode = new NodeData(applicationInfo.getApplicationName(), appData);
            graphData.addNode(appNode);
            appIdVsNode.put(appId, appNode);
            return appNode;
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in creating and adding node", ex);
            throw new Exception("Error creating and adding node", ex);
        }
    }

    private void incrementCalls(NodeData node) {
        PathAppData appData = (PathAppData) node.getData();
        appData.incrementConnections();
    }

    /**
     * Returns the graph object built during construction.
     */
    public FlowMapData getMappingDetails() {
        return graphData;
    }

    /**
     * Each distinct base string is converted once per instance.
     */
    private Long getApplicationIdFromBaseString(String baseString) {
        if (baseStringVsAppId.containsKey(baseString)) {
            return baseStringVsAppId.get(baseString);
        }
        Long appId = APMInsightUtil.getApplicationIdFromBaseString(baseString);
        baseStringVsAppId.put(baseString, appId);
        return appId;
    }

    private void computeResponseTimeContribution() {
        for (NodeData node : graphData.getNodes()) {
            try {
                PathAppData appData = (PathAppData) node.getData();
                if (!appData.getParent() && !appData.getRoot()) {
                    // Example: a node reporting response time 5 over 12 requests against a weight
                    // of 300 gets 20.0.
                    Double responseTimeContribution = (StringUtils.getAsDouble(appData.getResponseTime() * appData.getRequestCount() / viewingAppResponseTimeWeight)) * 100;
                    appData.setResponseTimeContribution(responseTimeContribution);
                }
            } catch (Exception ex) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while computing response time contribution of node " + node.getName(), ex);
            }
        }
        // Calls per request is link requests over the source node's requests: 30 on a link from a
        // node with 60 gives calls 0.5 and call_percentage 50.0. This loop has no per-item catch,
        // so a failure here propagates to populateData.
        for (LinkData link : graphData.getLinks()) {
            Map data = (Map) link.getData();
            // The source is resolved by name through appNameVsId and then appIdVsNode.
            Long parentRequestCount = ((PathAppData) appIdVsNode.get(appNameVsId.get(link.getSource())).getData()).getRequestCount();
            double callsPerRequest = StringUtils.getAsLong(data.get("request_count")) / parentRequestCount.doubleValue();
            data.put("call_percentage", callsPerRequest * 100);
            data.put("calls", callsPerRequest);
        }
    }

    private void checkForNoDataNode() {
        List<NodeData> nodesToRemove = new ArrayList<>();
        for (NodeData node : graphData.getNodes()) {
            try {
                PathAppData appData = (PathAppData) node.getData();
                // Parent and root nodes are exempt, so the viewed application and its callers stay
                // on the graph even without metrics.
                if (!appData.getParent() && !appData.getRoot() && appData.hasNoMetrics()) {
                    nodesToRemove.add(node);
                }
            } catch (Exception ex) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while computing response time contribution of node " + node.getName(), ex);
            }
        }
        // Removal waits until the scan ends so the node collection isn't changed while being
        // iterated; checkAndRemoveNodeWithoutLinks decides whether each candidate is actually
        // dropped.
        for (NodeData nodeToRemove : nodesToRemove) {
            graphData.checkAndRemoveNodeWithoutLinks(nodeToRemove);
        }
    }

    private void setNodeMetrics(Long requestCount, Long errorCount, Double responseTime, NodeData appNode, List<Map<String, Object>> path, Double errRespTime, Double successResponseTime, Long totalSuccessRequestCount) {
        PathAppData appData = (PathAppData) appNode.getData();
        appData.setMetricData(requestCount, errorCount, responseTime, errRespTime, successResponseTime, totalSuccessRequestCount);
        for (Map<String, Object> pathData : path) {
            // Traffic is each path's share of the node's requests; a path of 10 on a node of 40
            // gives 25.0.
            double traffic = StringUtils.getAsDouble(StringUtils.getAsLong(pathData.get("request_count")) / requestCount.doubleValue()) * 100;
            pathData.put("traffic", traffic);
        }
        appData.setPath(path);
    }

    private boolean isAppPresent(Long appId) {
        // Checks against the application info loaded at construction, and treats a null id as
        // absent.
        return appId != null && allAppInfo.get(appId) != null;
    }

    /**
     * Reuses an existing node so each application appears once outside the async pass; isRoot and
     * isParent apply only when a node is created.
     */
    private NodeData getOrCreateNodeIfPresent(Long appId, boolean isRoot, boolean isParent) throws Exception {
        if (!isAppPresent(appId)) {
            return null;
        }
        NodeData existing = appIdVsNode.get(appId);
        if (existing != null) {
            return existing;
        }
        return createAndAddNode(appId, isRoot, isParent);
    }

}
