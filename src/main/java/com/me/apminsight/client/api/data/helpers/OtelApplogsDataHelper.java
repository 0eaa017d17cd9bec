/*
 * Reads trace data from the app log store for the service map. getResultForServiceBasedQuery fills
 * a named query with the caller's parameters and a service name and sends it, with a log type and
 * time window, to the log store. getErrorCountData runs one fixed trace-data query, then filters
 * the returned rows in memory by host, component type and service and adds up their counts. Both
 * trim the SQL text before sending it and ask for rows in descending order.
 */
package com.me.apminsight.client.api.data.helpers;

import com.manageengine.apminsight.common.util.StringUtils;
import com.manageengine.apminsight.common.util.Utils;
import com.manageengine.apminsight.framework.db.SQLQueryAPI;
import com.manageengine.apminsight.server.RequestInfo;
import com.manageengine.apminsight.server.util.InsightUtilApi;

import java.util.Objects;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Log store lookups of the service map: trace data grouped by service, and the error counts of the
 * components that the services call.
 */
public class OtelApplogsDataHelper {

    /**
     * Runs the named log query over the time pair. The first query parameter is the log type, and
     * the service name ("" for none) is added after the given parameters. Returns null when the
     * log store has no answer.
     */
    public static JSONArray getResultForServiceBasedQuery(String queryKey, Object[] queryParams, Long[] timePair, String serviceName) throws Exception {
        // The service name always goes last, so the named query's final placeholder takes it; a
        // null or empty name becomes "".
        Object[] params = Utils.mergeArrays(queryParams, new Object[]{StringUtils.isEmptyString(serviceName) ? "" : serviceName});
        String query = SQLQueryAPI.getSQLString(queryKey, params);
        // queryParams must hold at least one element, because its first one is sent separately as
        // the log type the store is queried for.
        return InsightUtilApi.queryDataFromAppLogs(queryParams[0].toString(), timePair, "DESC", query.trim());
    }

    /**
     * Error spans of one service calling one component type on one host, within the trace when a
     * trace id is given, over the request's time window. The answer is {"matched_count": n}, 0
     * when there are none.
     */
    @SuppressWarnings("unchecked")
    public static JSONObject getErrorCountData(RequestInfo requestInfo, String traceId, String hostName, String type, String serviceName) throws Exception {
        // With a null trace id the plain query is chosen, but the null is still passed as its
        // second parameter.
        String queryKey = traceId != null ? "logs.get.comp.error.count.tr" : "logs.get.comp.error.count";
        String query = SQLQueryAPI.getSQLString(queryKey, new Object[]{"s247apmtracedata", traceId});
        // The query is not narrowed by host, type or service here; every row in the window comes
        // back and is filtered below.
        JSONArray rows = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", query.trim());
        long count = 0;
        if (rows != null) {
            for (Object row : rows) {
                JSONObject item = (JSONObject) row;
                // hostName and type must be non-null, since equals is called on them; serviceName
                // goes through Objects.equals, so a null service matches only rows without an
                // "svc" value.
                if (hostName.equals(item.get("p_host")) && type.equals(item.get("type")) && Objects.equals(serviceName, item.get("svc"))) {
                    // Several matching rows add up, for example counts 2 and 3 give a
                    // matched_count of 5.
                    count += StringUtils.getAsLong(item.get("count"));
                }
            }
        }
        JSONObject result = new JSONObject();
        result.put("matched_count", count);
        return result;
    }
}
