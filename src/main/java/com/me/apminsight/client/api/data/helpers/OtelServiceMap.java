/*
 * Builds a flow map of services and the components they call, either for one trace or for all
 * traces in a time window, from grouped log query results. The constructor stores its inputs and
 * calls populateData. That method runs the queries and, only if the span, parent and component
 * results are all non-null, fills the per-service maps and then adds nodes and links to graphData.
 * The order matters: populateParentNodeDetails reads serviceVsSpanIds, serviceVsCount and
 * serviceVsReqCountAvgrt, so those must be filled first. getMappingDetails returns the finished
 * graph.
 */
package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.server.APMInsightConstants;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.dao.ResourceType;
import com.manageengine.apminsight.server.dao.TransactionType;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.LinkData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OtelServiceMap {

    private RequestInfo requestInfo;
    private String traceId, serviceName , resourceId;
    private JSONArray spanData ,parentData ,compData ,reqCountAvgrtData;
    private Object[] queryParams;
    private Long timePair[];
    /**
     * Span ids seen for each service, taken from the span query; used to find which service owns a
     * parent span id.
     */
    private Map<String, List<String>> serviceVsSpanIds = new HashMap<>();
    /**
     * Span count per service from the span query; used as the total for root nodes and as the
     * fallback request count.
     */
    private Map<String, Long> serviceVsCount = new HashMap<>();
    /**
     * Per-trace request count and average response time per service; filled only when the request
     * count query ran and returned a result.
     */
    private Map<String, Map<String, Object>> serviceVsReqCountAvgrt = new HashMap<>();
    /**
     * Result graph; populateData replaces it with an empty one when any of the three core query
     * results is null.
     */
    private FlowMapData graphData = new FlowMapData();
    private String traceType;
    private Long startTime;

    /**
     * All querying and graph building happens here, so the object is ready once constructed; an
     * empty startTime means the window is centred on the current time.
     */
    public OtelServiceMap(RequestInfo requestInfo,String traceId, String serviceName,String resourceId,String traceType,String startTime) throws Exception{
        this.requestInfo=requestInfo;
        this.traceId=traceId;
        this.serviceName=serviceName;
        this.resourceId=resourceId;
        this.traceType=traceType;
       if(!StringUtils.isEmptyString(startTime)){
           this.startTime=StringUtils.getAsLong(startTime);
       }else{
           this.startTime=System.currentTimeMillis();
       }
        populateData();

    }

    public void populateData() throws Exception{
        populateMappingQueryData();
        // All three result arrays are iterated without null checks, so the graph is built only
        // when each query returned something.
        if(this.spanData!=null && this.parentData!=null && this.compData!=null) {
            if(this.reqCountAvgrtData != null) {
                // Runs before the parent pass so that per-trace figures are available when service
                // nodes are filled.
                populateReqCountAvgrtData(); //Request count and Avgrt of the service for the trace id.
            }
            populateServicesRelatedSpansAndCount();
            populateCompNodeDetails();
            populateParentNodeDetails();
        }else{
            graphData = new FlowMapData();
        }
    }
    public FlowMapData getMappingDetails(){
        return graphData;
    }
    /**
     * Picks the query set and parameters by whether a trace id was given, and derives the time
     * window from startTime.
     */
    public void populateMappingQueryData() throws Exception
    {
        // Index 3 is the request count and average query, which is used only for traces outside OT
        // scope.
        String[] traceMapQueries = new String[]{
                "logs.get.service.span.mapping.details.tr","logs.get.service.parent.mapping.details.tr",
                "logs.get.service.comp.mapping.details.tr","logs.get.reqcount.and.avgrt.tr"
        };
        String[] serviceMapQueries = new String[]{
                "logs.get.service.span.mapping.details",
        "logs.get.service.parent.mapping.details",
        "logs.get.service.comp.mapping.details"
        };

        timePair = requestInfo.getTimePair();
        Long tPair[] = new Long[2];
//        Query window around the start time: 30 minutes before and after for HTTP traces, 7 days before and after otherwise.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startTime);
        // The second add is applied to the already shifted calendar, so adding 60 minutes after
        // subtracting 30 gives a window from 30 minutes before to 30 minutes after the start. In
        // the same way, subtracting 7 days and then adding 14 gives 7 days either side.
        if(!StringUtils.isEmptyString(traceType) && traceType.equals(TransactionType.HTTP.name())) {
            calendar.add(Calendar.MINUTE,-30);
            tPair[0] = calendar.getTimeInMillis();
            calendar.add(Calendar.MINUTE,60);
            tPair[1] = calendar.getTimeInMillis();
        }else{
            calendar.add(Calendar.DATE,-7);
            tPair[0] = calendar.getTimeInMillis();
            calendar.add(Calendar.DATE,14);
            tPair[1] = calendar.getTimeInMillis();
        }
        timePair=tPair;
        if(traceId != null)
        {
            // In OT scope the request count query is skipped, so reqCountAvgrtData stays null and
            // service nodes fall back to span counts.
            boolean fromOT = requestInfo.getScope() == ResourceType.OT;
            if(!fromOT) {
                // An empty resourceId selects the trace data log type; otherwise the sampling
                // trace log type is used.
                String logType = StringUtils.isEmptyString(resourceId) ? "s247apmtracedata" : "s247apmsamplingtrace";
                reqCountAvgrtData = OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[3], new Object[]{logType, traceId}, timePair,serviceName);
                // Trace queries take three parameters: the log type, an extra filter clause (empty
                // here) and the trace id.
                queryParams = new Object[]{logType, "", traceId};
            }
            else {
                // Restricts trace data to entries whose sub type contains ot.
                queryParams = new Object[]{"s247apmtracedata",
                        "AND "+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.LOG_SUB_TYPE.getValue()+" CONTAINS ot", traceId};
            }

            spanData= OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[0],queryParams,timePair,serviceName);
            parentData=OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[1],queryParams,timePair,serviceName);
            compData=OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[2],queryParams,timePair,serviceName);
        }else{
            // Without a trace id, the service-wide queries take only the log type and cover every
            // trace in the window.
            queryParams = new Object[]{"s247apmtracedata"};
            spanData= OtelApplogsDataHelper.getResultForServiceBasedQuery(serviceMapQueries[0],queryParams,timePair,serviceName);
            parentData=OtelApplogsDataHelper.getResultForServiceBasedQuery(serviceMapQueries[1],queryParams,timePair,serviceName);
            compData=OtelApplogsDataHelper.getResultForServiceBasedQuery(serviceMapQueries[2],queryParams,timePair,serviceName);
        }

    }
    /**
     * Each span row holds svc, count and a Value(s) array of objects carrying sid. A later row for
     * the same service overwrites the earlier entry in both maps.
     */
    public void populateServicesRelatedSpansAndCount(){
        for(Object i: spanData){
            JSONObject item = (JSONObject) i;
            String serviceName = (String) item.get("svc");
            Long count = StringUtils.getAsLong(item.get("count"));
            JSONArray values = (JSONArray) item.get("Value(s)");
            List<String> spanIds = new ArrayList<String>();
            for(Object v: values)
            {
                JSONObject val = (JSONObject) v;
                spanIds.add(val.get("sid").toString());
            }
            serviceVsSpanIds.put(serviceName, spanIds);
            serviceVsCount.put(serviceName, count);
        }
    }
    /**
     * Uses String.valueOf, so a missing svc is stored under the key "null"; a duplicate service
     * overwrites the earlier entry.
     */
    public void populateReqCountAvgrtData()
    {
        for(Object i: reqCountAvgrtData){
            JSONObject item = (JSONObject) i;
            String serviceName = String.valueOf(item.get("svc"));
            Map<String, Object> data = new HashMap<>();
            data.put("reqCount", StringUtils.getAsLong(item.get("count")));
            data.put("avgrt",StringUtils.getAsDouble(item.get("avg(dur)")));
            serviceVsReqCountAvgrt.put(serviceName, data);
        }
    }
    /**
     * Component rows are grouped by host, then by type, then by calling service. Each host and
     * type pair becomes one node, named type followed by the separator and the host. Rows with a
     * missing or empty host or type are skipped.
     */
    public void populateCompNodeDetails() throws Exception {
        for (Object comp : compData) {
            JSONObject item = (JSONObject) comp;
            Object hostObj = item.get("p_host");
            if (hostObj != null && !StringUtils.isEmptyString(hostObj.toString())) {
                String hostName = hostObj.toString();
                JSONArray typeValues = (JSONArray) item.get("Value(s)");
                for (Object t : typeValues) {
                    JSONObject types = (JSONObject) t;
                    Object typeObj = types.get("type");
                    if(typeObj != null && !StringUtils.isEmptyString(typeObj.toString())) {
                        String type = typeObj.toString();
                        String resName = type + "|::|" + hostName;
                        HashMap<String, Object> nodeData = new HashMap<>();
                        for (Object j : (JSONArray) types.get("Value(s)")) {
                            JSONObject services = (JSONObject) j;
                            // One error count lookup runs per calling service, and each caller
                            // also gets its own link to the component. The node sums the callers'
                            // counts and errors, and weights their averages by count.
                            JSONObject err_count = OtelApplogsDataHelper.getErrorCountData(requestInfo, traceId, hostName, type,(String)  services.get("svc"));
                            long earlierCount = StringUtils.getAsLong(nodeData.get("reqCount"));
                            long count = StringUtils.getAsLong(services.get("count"));
                            Double avgrt = StringUtils.getAsDouble(services.get("avg(dur)"));
                            // The first caller's average is stored as it is. For example, an
                            // earlier count of 4 at 10 merged with a count of 1 at 20 gives (40 +
                            // 20) / 5 = 12.0.
                            nodeData.put("avgrt", earlierCount == 0 ? avgrt : (StringUtils.getAsDouble(nodeData.get("avgrt")) * earlierCount + avgrt * count) / (earlierCount + count));
                            nodeData.put("reqCount", earlierCount + count);
                            nodeData.put("errCount", StringUtils.getAsLong(nodeData.get("errCount")) + StringUtils.getAsLong(err_count.get("matched_count")));
                            nodeData.put("status", 1);
                            // Links run from the calling service to the component, one link for
                            // each caller row.
                            graphData.addLink(new LinkData(services.get("svc").toString(), resName));
                        }
                        // Added once per host and type pair, after every caller has been merged
                        // into nodeData.
                        graphData.addNode(new NodeData(resName, nodeData, type, false));
                    }
                }
            }
        }
    }
    /**
     * Parent rows list, for each service, the parent span ids of its spans together with the
     * counts and averages grouped by parent.
     */
    public void populateParentNodeDetails(){
        for(Object i: parentData){
            JSONObject item = (JSONObject) i;
            HashMap<String, Long> parentCount = new HashMap<>();
            HashMap<String, Double> parentTotalDuration = new HashMap<>();
            String serviceName = (String) item.get("svc");
            JSONArray values = (JSONArray) item.get("Value(s)");
            // A service with no parent spans is a root; it becomes an Application node whose total
            // is its span count, or null if the span query did not list it.
            if(values.isEmpty())
            {
                HashMap<String, Object> nodeData = new HashMap<>();
                nodeData.put("total", serviceVsCount.get(serviceName));
                graphData.addNode(new NodeData(serviceName,nodeData, "Application", true));
                continue;
            }
            HashMap<String, Object> nodeData = new HashMap<>();
            for(Object v: values)
            {
                JSONObject val = (JSONObject) v;
                // psid is the parent span id, resolved below against serviceVsSpanIds to find the
                // calling service.
                String parentId = val.get("psid").toString();
                Long count = StringUtils.getAsLong(val.get("count"));
                Double totalDuration = StringUtils.getAsDouble(val.get("avg(dur)")) * count;
               // Each parent span id is credited to the first service whose span list holds it,
               // then the loop stops; ids found in no service's list add nothing. Counts and
               // total durations (count times average) build up per parent service, e.g. rows
               // (count 3, avg 10) and (count 2, avg 20) both owned by A give 5 and 70.
               for(Map.Entry<String,List<String>> entry : serviceVsSpanIds.entrySet())
                {
                    List<String> ids = entry.getValue();
                    String key = entry.getKey();
                    if(ids.contains(parentId))
                    {
                        if(parentCount.containsKey(key))
                        {
                            count = count + parentCount.get(key);
                            totalDuration = totalDuration + parentTotalDuration.get(key);
                            parentCount.put(key,count);
                            parentTotalDuration.put(key,totalDuration);
                        }
                        else{
                            parentCount.put(key,count);
                            parentTotalDuration.put(key,totalDuration);
                        }
                        break;
                    }
                }
            }
            // Sums over all resolved parents and feeds the fallback average below.
            Long totalCount = 0L;
            Double durationSum = 0d;
            for (Map.Entry<String,Long> entry : parentCount.entrySet()) {
                HashMap<String, Object> parentRes = new HashMap<>();
                String key = entry.getKey();
                // Adds one link per distinct parent service, pointing from the parent to this
                // service.
                graphData.addLink(new LinkData(key, serviceName));
                parentRes.put("parent",key);
                parentRes.put("avgrt",parentTotalDuration.get(key) / parentCount.get(key));
                parentRes.put("count",parentCount.get(key));
                totalCount = totalCount + parentCount.get(key);
                durationSum = durationSum + parentTotalDuration.get(key);
            }
            // Per-trace figures from the request count query take precedence. Otherwise the span
            // count is used, and the average is the total duration over the summed counts, e.g.
            // 70 / 5 gives 14.0. Zero counts yield 0.0 instead of dividing by zero.
            if(serviceVsReqCountAvgrt.containsKey(serviceName))
            {
                Map<String, Object> queryData = serviceVsReqCountAvgrt.get(serviceName);
                nodeData.put("reqCount", queryData.get("reqCount"));
                nodeData.put("avgrt", queryData.get("avgrt"));
            }else {
                nodeData.put("reqCount", serviceVsCount.get(serviceName));
                nodeData.put("avgrt", (totalCount==0) ? 0.0 : durationSum/totalCount);
            }
            // The service node has type SERVICE and the same boolean flag as root Application
            // nodes, while component nodes pass false.
            nodeData.put("status", 1);
            graphData.addNode(new NodeData(serviceName, nodeData,"SERVICE",true));
        }
    }
}
